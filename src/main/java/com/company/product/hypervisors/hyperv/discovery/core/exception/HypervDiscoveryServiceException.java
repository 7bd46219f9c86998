package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * Failure of a Hyper-V discovery operation; the message is shown to the user.
 */
public class HypervDiscoveryServiceException extends Exception {

    public HypervDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public HypervDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
