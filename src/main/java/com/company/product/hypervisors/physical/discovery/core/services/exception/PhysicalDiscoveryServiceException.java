package com.company.product.hypervisors.physical.discovery.core.services.exception;

/**
 * Failure of a physical machine discovery operation; the message is shown to the user.
 */
public class PhysicalDiscoveryServiceException extends Exception {

    public PhysicalDiscoveryServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public PhysicalDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
