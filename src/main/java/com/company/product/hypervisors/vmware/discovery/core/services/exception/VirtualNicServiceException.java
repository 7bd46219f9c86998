package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VirtualNicService methods.
 */
public class VirtualNicServiceException extends GenericServiceException {

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VirtualNicServiceException(final Throwable cause) {
        super(cause);
    }
}
