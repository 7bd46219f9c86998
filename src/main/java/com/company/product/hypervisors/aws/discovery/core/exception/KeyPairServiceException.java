package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for key pair service failures; the cause holds the actual error.
 */
public class KeyPairServiceException extends GenericServiceException {

    public KeyPairServiceException(final Throwable cause) {
        super(cause);
    }

    public KeyPairServiceException(final String message) {
        super(message);
    }
}
