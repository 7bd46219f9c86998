package com.company.product.api.services.multitenancy;

public class MultitenancyManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MultitenancyManagementException(final String message) {
        super(message);
    }

    public MultitenancyManagementException(final Throwable cause) {
        super(cause);
    }

    public MultitenancyManagementException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
