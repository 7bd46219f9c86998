package com.company.product.hypervisors.vmware.monitoring.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VmwareMonitoringReportService methods.
 */
public class VmwareMonitoringReportServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VmwareMonitoringReportServiceException(final Throwable cause) {
        super(cause);
    }
}
