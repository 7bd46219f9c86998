package com.company.product.api.services.datasecurity.alert;

public class AlertTemplateManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlertTemplateManagementException(final Throwable cause) {
        super(cause);
    }
}
