package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by DatacenterService methods.
 */
public class DatacenterServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public DatacenterServiceException(final Throwable cause) {
        super(cause);
    }
}
