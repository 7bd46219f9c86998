package com.company.product.services.autoupdate.core;

import com.company.product.services.core.service.GenericServiceException;

public class AutoUpdateServiceException extends GenericServiceException {

    public AutoUpdateServiceException(Throwable cause) {
        super(cause);
    }

    public AutoUpdateServiceException(String message) {
        super(message);
    }
}
