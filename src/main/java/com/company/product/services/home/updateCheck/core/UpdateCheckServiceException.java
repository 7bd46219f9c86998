package com.company.product.services.home.updateCheck.core;

import com.company.product.services.core.service.GenericServiceException;

public class UpdateCheckServiceException extends GenericServiceException {

    public UpdateCheckServiceException(String message) {
        super(message);
    }

    public UpdateCheckServiceException(Throwable cause) {
        super(cause);
    }
}
