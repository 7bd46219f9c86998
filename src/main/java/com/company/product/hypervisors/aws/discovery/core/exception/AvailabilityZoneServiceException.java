package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for availability zone service failures; the cause holds the actual error.
 */
public class AvailabilityZoneServiceException extends GenericServiceException {

    public AvailabilityZoneServiceException(final Throwable cause) {
        super(cause);
    }
}
