package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for aws discovery service failures; the cause holds the actual error.
 */
public class AwsDiscoveryServiceException extends GenericServiceException {

    public AwsDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }

    public AwsDiscoveryServiceException(final String message) {
        super(message);
    }
}
