package com.company.product.services.autoupdate.execution.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AutoUpdateExecutionServiceException extends GenericServiceException {

    public AutoUpdateExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
