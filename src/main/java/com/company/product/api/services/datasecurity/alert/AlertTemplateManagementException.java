package com.company.product.api.services.datasecurity.alert;

/**
 * Thrown by {@link AlertTemplateManagement} when an operation fails.
 */
public class AlertTemplateManagementException extends Exception {

    public AlertTemplateManagementException(Throwable cause) {
        super(cause);
    }
}
