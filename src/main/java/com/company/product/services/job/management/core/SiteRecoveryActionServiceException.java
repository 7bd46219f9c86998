package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

public class SiteRecoveryActionServiceException extends GenericServiceException {

    public SiteRecoveryActionServiceException() {
    }

    public SiteRecoveryActionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionServiceException(Throwable cause) {
        super(cause);
    }
}
