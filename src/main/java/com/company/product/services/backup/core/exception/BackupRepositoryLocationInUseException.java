package com.company.product.services.backup.core.exception;

/**
 * Thrown when the location of a backup repository is already used by another repository.
 */
public class BackupRepositoryLocationInUseException extends BackupServiceException {

    public BackupRepositoryLocationInUseException(String message) {
        super(message);
    }
}
