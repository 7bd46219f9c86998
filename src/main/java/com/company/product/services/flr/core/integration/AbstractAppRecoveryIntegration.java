package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;

import java.util.List;

/**
 * Item recovery of one application type, named in events by a message and known by the extensions
 * of its database files. The items of a database are listed whole.
 */
public abstract class AbstractAppRecoveryIntegration implements RecoveryIntegration {

    private final String displayNameKey;
    private final List<String> dbExtensions;

    protected AbstractAppRecoveryIntegration(String displayNameKey, List<String> dbExtensions) {
        this.displayNameKey = displayNameKey;
        this.dbExtensions = dbExtensions;
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get(displayNameKey);
    }

    @Override
    public List<String> getSupportedAppDbExtensions() {
        return dbExtensions;
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        return FlrConstants.LIST_FILTER.NORMAL;
    }
}
