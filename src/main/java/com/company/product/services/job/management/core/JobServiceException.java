package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

public class JobServiceException extends GenericServiceException {

    public JobServiceException() {
    }

    public JobServiceException(String message) {
        super(message);
    }

    public JobServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobServiceException(Throwable cause) {
        super(cause);
    }
}
