package com.company.product.api.services.externaldatabase;

/**
 * Thrown by {@link ExternalDatabaseManagement} when an operation fails.
 */
public class ExternalDatabaseManagementException extends Exception {

    public ExternalDatabaseManagementException(String message) {
        super(message);
    }

    public ExternalDatabaseManagementException(Throwable cause) {
        super(cause);
    }
}
