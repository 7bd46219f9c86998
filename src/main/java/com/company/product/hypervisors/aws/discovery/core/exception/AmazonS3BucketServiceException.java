package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service-layer wrapper for amazon s3bucket service failures; the cause holds the actual error.
 */
public class AmazonS3BucketServiceException extends GenericServiceException {

    public AmazonS3BucketServiceException(final Throwable cause) {
        super(cause);
    }
}
