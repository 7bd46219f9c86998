package com.company.product.hypervisors.physical.discovery.core.services.exception;

/**
 * Failure to read or change a physical discovery item.
 */
public class PhysicalDiscoveryItemServiceException extends Exception {

    public PhysicalDiscoveryItemServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }

    public PhysicalDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
