package com.company.product.updater.database.call;

import lombok.Getter;

/**
 * The database connection settings to store in place of the current ones.
 */
@Getter
public class OverwriteDatabaseSettingsRequest {

    private final String driverClass;
    private final String dialect;
    private final String url;
    private final String databasePath;
    private final String user;
    private final String password;

    public OverwriteDatabaseSettingsRequest(String driverClass, String dialect, String url, String databasePath, String user, String password) {
        this.driverClass = driverClass;
        this.dialect = dialect;
        this.url = url;
        this.databasePath = databasePath;
        this.user = user;
        this.password = password;
    }
}
