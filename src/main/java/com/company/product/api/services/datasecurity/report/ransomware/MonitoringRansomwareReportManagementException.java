package com.company.product.api.services.datasecurity.report.ransomware;

public class MonitoringRansomwareReportManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitoringRansomwareReportManagementException(final Throwable cause) {
        super(cause);
    }
}
