package com.company.product.services.backup.core.exception;

/**
 * Thrown when a backup repository is detached, inaccessible or otherwise not usable.
 */
public class BackupRepositoryDetachedException extends BackupServiceException {

    public BackupRepositoryDetachedException(String message) {
        super(message);
    }
}
