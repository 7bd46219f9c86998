package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.service.GenericServiceException;

public class SiteRecoveryActionItemExecutionServiceException extends GenericServiceException {

    public SiteRecoveryActionItemExecutionServiceException() {
    }

    public SiteRecoveryActionItemExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionItemExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionItemExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
