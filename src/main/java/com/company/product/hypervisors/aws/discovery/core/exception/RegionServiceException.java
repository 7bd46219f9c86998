package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for region service failures; the cause holds the actual error.
 */
public class RegionServiceException extends GenericServiceException {

    public RegionServiceException(final Throwable cause) {
        super(cause);
    }
}
