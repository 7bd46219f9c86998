package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for tag service failures; the cause holds the actual error.
 */
public class TagServiceException extends GenericServiceException {

    public TagServiceException(final Throwable cause) {
        super(cause);
    }

    public TagServiceException(final String message) {
        super(message);
    }
}
