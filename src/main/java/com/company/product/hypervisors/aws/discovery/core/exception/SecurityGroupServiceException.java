package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for security group service failures; the cause holds the actual error.
 */
public class SecurityGroupServiceException extends GenericServiceException {

    public SecurityGroupServiceException(final Throwable cause) {
        super(cause);
    }
}
