/*
 * Gives monitoring report services their own exception type. Each of the four usual constructor
 * forms passes straight to GenericServiceException.
 */
package com.company.product.services.datasecurity.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class MonitoringReportServiceException extends GenericServiceException {

    /**
     * With no arguments, the message and cause keep whatever defaults the parent gives.
     */
    public MonitoringReportServiceException() {
    }

    public MonitoringReportServiceException(String message) {
        super(message);
    }

    public MonitoringReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MonitoringReportServiceException(Throwable cause) {
        super(cause);
    }
}
