package com.company.product.services.support.bundle;

import com.company.product.services.core.service.GenericServiceException;

public class SupportBundleServiceException extends GenericServiceException {

    public SupportBundleServiceException(String message) {
        super(message);
    }

    public SupportBundleServiceException(Throwable cause) {
        super(cause);
    }
}
