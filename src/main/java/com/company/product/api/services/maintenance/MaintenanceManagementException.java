package com.company.product.api.services.maintenance;

public class MaintenanceManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaintenanceManagementException(final String message) {
        super(message);
    }

    public MaintenanceManagementException(final Throwable cause) {
        super(cause);
    }

    public MaintenanceManagementException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
