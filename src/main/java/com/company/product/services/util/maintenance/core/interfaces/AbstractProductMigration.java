package com.company.product.services.util.maintenance.core.interfaces;

/**
 * Base of the migration modules that move a part of the product's data with export bundles.
 */
public abstract class AbstractProductMigration implements ProductMigrationAware {
}
