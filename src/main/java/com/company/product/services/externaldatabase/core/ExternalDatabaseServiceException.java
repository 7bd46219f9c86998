package com.company.product.services.externaldatabase.core;

import com.company.product.services.core.service.GenericServiceException;

public class ExternalDatabaseServiceException extends GenericServiceException {

    public ExternalDatabaseServiceException(String message) {
        super(message);
    }

    public ExternalDatabaseServiceException(Throwable cause) {
        super(cause);
    }
}
