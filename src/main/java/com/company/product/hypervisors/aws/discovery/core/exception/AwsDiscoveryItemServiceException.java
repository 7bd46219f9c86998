package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for aws discovery item service failures; the cause holds the actual error.
 */
public class AwsDiscoveryItemServiceException extends GenericServiceException {

    public AwsDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
