package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VmwareDiscoveryService methods.
 */
public class VmwareDiscoveryServiceException extends GenericServiceException {

    public VmwareDiscoveryServiceException(final String message) {
        super(message);
    }

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VmwareDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
