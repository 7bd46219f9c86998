package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for ec2instance service failures; the cause holds the actual error.
 */
public class Ec2InstanceServiceException extends GenericServiceException {

    public Ec2InstanceServiceException(final Throwable cause) {
        super(cause);
    }

    public Ec2InstanceServiceException(final String message) {
        super(message);
    }
}
