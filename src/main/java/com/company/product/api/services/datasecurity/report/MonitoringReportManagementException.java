package com.company.product.api.services.datasecurity.report;

public class MonitoringReportManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitoringReportManagementException(final Throwable cause) {
        super(cause);
    }
}
