package com.company.product.updater;

import com.company.product.services.util.version.model.ProductVersion;

import lombok.Getter;

/**
 * What the updater needs to know before it starts: the product version, the mode, the master
 * tenant's id, how to tell an empty database, and where the Hibernate configuration and the
 * Liquibase change logs are.
 */
@Getter
public class UpdaterInitialInfo {

    private final ProductVersion productVersion;
    private final boolean multitenancyModeEnabled;
    private final String masterTenantId;
    private final String emptyDatabaseCheckQuery;
    private final String hibernateConfigPath;
    private final String initialChangelogPath;
    private final String changelogPath;

    public UpdaterInitialInfo(ProductVersion productVersion, boolean multitenancyModeEnabled, String masterTenantId, String emptyDatabaseCheckQuery,
                              String hibernateConfigPath, String initialChangelogPath, String changelogPath) {
        this.productVersion = productVersion;
        this.multitenancyModeEnabled = multitenancyModeEnabled;
        this.masterTenantId = masterTenantId;
        this.emptyDatabaseCheckQuery = emptyDatabaseCheckQuery;
        this.hibernateConfigPath = hibernateConfigPath;
        this.initialChangelogPath = initialChangelogPath;
        this.changelogPath = changelogPath;
    }
}
