package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery item failures; the cause holds the actual error.
 */
public class NetAppDiscoveryItemServiceException extends GenericServiceException {

    public NetAppDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
