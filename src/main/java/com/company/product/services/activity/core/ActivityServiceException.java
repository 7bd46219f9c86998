package com.company.product.services.activity.core;

import com.company.product.services.core.service.GenericServiceException;

public class ActivityServiceException extends GenericServiceException {

    public ActivityServiceException() {
    }

    public ActivityServiceException(String message) {
        super(message);
    }

    public ActivityServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityServiceException(Throwable cause) {
        super(cause);
    }
}
