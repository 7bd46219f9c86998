package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The VM service could not talk to the host: the call failed with a fault of the host's API, kept
 * as the cause.
 */
public class VirtualMachineServiceCommunicationException extends VirtualMachineServiceException {

    public VirtualMachineServiceCommunicationException(final Throwable cause) {
        super(cause);
    }
}
