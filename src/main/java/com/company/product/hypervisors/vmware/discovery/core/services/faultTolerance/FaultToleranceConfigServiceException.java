package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by FaultToleranceService methods.
 */
public class FaultToleranceConfigServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public FaultToleranceConfigServiceException(final Throwable cause) {
        super(cause);
    }
}
