package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery failures; the cause holds the actual error.
 */
public class AzureDiscoveryServiceException extends GenericServiceException {

    public AzureDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
