package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.services.core.service.GenericServiceException;

public class ActivityRecoveryServiceException extends GenericServiceException {

    public ActivityRecoveryServiceException() {
    }

    public ActivityRecoveryServiceException(String message) {
        super(message);
    }

    public ActivityRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
