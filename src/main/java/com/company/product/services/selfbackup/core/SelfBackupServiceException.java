package com.company.product.services.selfbackup.core;

import com.company.product.services.core.service.GenericServiceException;

public class SelfBackupServiceException extends GenericServiceException {

    public SelfBackupServiceException(String message) {
        super(message);
    }

    public SelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
