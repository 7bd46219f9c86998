package com.company.product.api.services.datasecurity.alert;

public class AlertHistoryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlertHistoryManagementException(final Throwable cause) {
        super(cause);
    }
}
