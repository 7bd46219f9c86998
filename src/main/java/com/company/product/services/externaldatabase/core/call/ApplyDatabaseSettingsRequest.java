package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves the product to the database given, or changes its credentials.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplyDatabaseSettingsRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;

    /**
     * Whether the database is to be created first.
     */
    private boolean createDatabase;
    private ACTION action;
    private ProgressListener progressListener;

    /**
     * MIGRATE copies the data to the new database, SWITCH moves to a database that holds the product's data already,
     * UPDATE only changes the credentials of the current database.
     */
    public enum ACTION {
        MIGRATE, SWITCH, UPDATE
    }
}
