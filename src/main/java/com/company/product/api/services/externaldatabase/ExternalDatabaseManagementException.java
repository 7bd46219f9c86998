package com.company.product.api.services.externaldatabase;

public class ExternalDatabaseManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExternalDatabaseManagementException(final String message) {
        super(message);
    }

    public ExternalDatabaseManagementException(final Throwable cause) {
        super(cause);
    }
}
