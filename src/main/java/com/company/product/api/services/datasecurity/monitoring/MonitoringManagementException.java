package com.company.product.api.services.datasecurity.monitoring;

public class MonitoringManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitoringManagementException(final Throwable cause) {
        super(cause);
    }

    public MonitoringManagementException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
