package com.company.product.services.support.core;

import com.company.product.services.core.service.GenericServiceException;

public class SupportServiceException extends GenericServiceException {

    public SupportServiceException(String message) {
        super(message);
    }

    public SupportServiceException(Throwable cause) {
        super(cause);
    }
}
