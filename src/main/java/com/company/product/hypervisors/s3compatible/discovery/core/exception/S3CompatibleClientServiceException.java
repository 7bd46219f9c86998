package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for client failures; the cause holds the actual error.
 */
public class S3CompatibleClientServiceException extends GenericServiceException {

    public S3CompatibleClientServiceException(final Throwable cause) {
        super(cause);
    }

    public S3CompatibleClientServiceException(final String message) {
        super(message);
    }
}
