package com.company.product.services.backup.object;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when an operation on backup objects fails.
 */
public class BackupObjectServiceException extends GenericServiceException {

    public BackupObjectServiceException(String message) {
        super(message);
    }

    public BackupObjectServiceException(Throwable cause) {
        super(cause);
    }

    public BackupObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
