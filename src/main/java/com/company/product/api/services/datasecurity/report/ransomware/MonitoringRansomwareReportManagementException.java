package com.company.product.api.services.datasecurity.report.ransomware;

/**
 * Thrown by {@link MonitoringRansomwareReportManagement} when an operation fails.
 */
public class MonitoringRansomwareReportManagementException extends Exception {

    public MonitoringRansomwareReportManagementException(Throwable cause) {
        super(cause);
    }
}
