package com.company.product.hypervisors.hpe3par.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery item failures; the cause holds the actual error.
 */
public class Hpe3ParDiscoveryItemServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
