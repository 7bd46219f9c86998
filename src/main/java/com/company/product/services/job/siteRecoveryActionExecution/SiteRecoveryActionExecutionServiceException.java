package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.service.GenericServiceException;

public class SiteRecoveryActionExecutionServiceException extends GenericServiceException {

    public SiteRecoveryActionExecutionServiceException() {
    }

    public SiteRecoveryActionExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
