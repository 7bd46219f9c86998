package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

/**
 * Base of the migration modules; a module checks the targets of an import only when it needs to.
 */
public abstract class AbstractProductMigration implements ProductMigrationAware {

    /**
     * Checks that the bundle's data can be imported into this server's tenants.
     */
    public void validateImportTargets(ExportBundleMetadata metadata) throws ExportBundleInvalidException {
        if (metadata == null) {
            throw new ExportBundleInvalidException(com.company.product.services.i18n.Lang.toKey("services.maintenance.import.no.metadata"));
        }
    }
}
