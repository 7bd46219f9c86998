package com.company.product.hypervisors.vmware.monitoring.metric.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VmwareMonitoringService methods.
 */
public class VmwareMonitoringServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VmwareMonitoringServiceException(final Throwable cause) {
        super(cause);
    }
}
