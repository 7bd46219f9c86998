package com.company.product.api.services.multitenancy;

/**
 * Thrown by {@link MultitenancyManagement} when an operation fails.
 */
public class MultitenancyManagementException extends Exception {

    public MultitenancyManagementException(String message) {
        super(message);
    }

    public MultitenancyManagementException(Throwable cause) {
        super(cause);
    }

    public MultitenancyManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
