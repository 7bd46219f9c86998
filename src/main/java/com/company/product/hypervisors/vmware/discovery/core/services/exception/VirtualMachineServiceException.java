package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception to be thrown by VirtualMachineService methods.
 */
public class VirtualMachineServiceException extends GenericServiceException {

    public VirtualMachineServiceException() {
        super();
    }

    /**
     * The original failure is kept as the cause rather than copied into a message.
     */
    public VirtualMachineServiceException(final Throwable cause) {
        super(cause);
    }

    public VirtualMachineServiceException(final String message) {
        super(message);
    }
}
