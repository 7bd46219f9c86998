package com.company.product.services.backup.core.exception;

/**
 * Thrown when savepoints of a repository import that is still awaiting approval are to be changed.
 */
public class ImportApprovalPendingException extends BackupServiceException {

    public ImportApprovalPendingException(String message) {
        super(message);
    }
}
