package com.company.product.hypervisors.nimble.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery failures; the cause holds the actual error.
 */
public class HpeNimbleDiscoveryException extends GenericServiceException {

    public HpeNimbleDiscoveryException(final Throwable cause) {
        super(cause);
    }
}
