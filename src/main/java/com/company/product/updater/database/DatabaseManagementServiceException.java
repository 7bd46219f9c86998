package com.company.product.updater.database;

/**
 * Reaching, checking or updating the product database failed.
 */
public class DatabaseManagementServiceException extends Exception {

    public DatabaseManagementServiceException(String message) {
        super(message);
    }

    public DatabaseManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }
}
