package com.company.product.api.services.maintenance;

/**
 * Thrown by {@link MaintenanceManagement} when an operation fails.
 */
public class MaintenanceManagementException extends Exception {

    public MaintenanceManagementException(String message) {
        super(message);
    }

    public MaintenanceManagementException(Throwable cause) {
        super(cause);
    }

    public MaintenanceManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
