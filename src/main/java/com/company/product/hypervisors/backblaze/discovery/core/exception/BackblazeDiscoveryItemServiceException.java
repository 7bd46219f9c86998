package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery item failures; the cause holds the actual error.
 */
public class BackblazeDiscoveryItemServiceException extends GenericServiceException {

    public BackblazeDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
