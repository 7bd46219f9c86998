package com.company.product.services.backup.core.exception;

/**
 * Thrown when a backup repository is busy with another operation.
 */
public class BackupRepositoryBusyException extends BackupServiceException {

    public BackupRepositoryBusyException() {
        super();
    }

    public BackupRepositoryBusyException(String message) {
        super(message);
    }
}
