package com.company.product.api.services.datasecurity.report;

/**
 * Thrown by {@link MonitoringReportManagement} when an operation fails.
 */
public class MonitoringReportManagementException extends Exception {

    public MonitoringReportManagementException(Throwable cause) {
        super(cause);
    }
}
