package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery item failures; the cause holds the actual error.
 */
public class WasabiDiscoveryItemServiceException extends GenericServiceException {

    public WasabiDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
