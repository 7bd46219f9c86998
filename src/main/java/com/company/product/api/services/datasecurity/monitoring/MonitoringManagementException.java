package com.company.product.api.services.datasecurity.monitoring;

/**
 * Thrown by {@link MonitoringManagement} when an operation fails.
 */
public class MonitoringManagementException extends Exception {

    public MonitoringManagementException(Throwable cause) {
        super(cause);
    }

    public MonitoringManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
