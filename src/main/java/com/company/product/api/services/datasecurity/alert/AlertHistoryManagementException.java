package com.company.product.api.services.datasecurity.alert;

/**
 * Thrown by {@link AlertHistoryManagement} when an operation fails.
 */
public class AlertHistoryManagementException extends Exception {

    public AlertHistoryManagementException(Throwable cause) {
        super(cause);
    }
}
