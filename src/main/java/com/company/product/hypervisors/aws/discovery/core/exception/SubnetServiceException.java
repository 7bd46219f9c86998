package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for subnet service failures; the cause holds the actual error.
 */
public class SubnetServiceException extends GenericServiceException {

    public SubnetServiceException(final Throwable cause) {
        super(cause);
    }
}
