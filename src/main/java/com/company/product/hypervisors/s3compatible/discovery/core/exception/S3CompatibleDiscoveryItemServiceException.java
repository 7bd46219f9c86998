package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for discovery item failures; the cause holds the actual error.
 */
public class S3CompatibleDiscoveryItemServiceException extends GenericServiceException {

    public S3CompatibleDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
