package com.company.product.services.backup.core.exception;

/**
 * Thrown when a federated repository migration cannot go on.
 */
public class BackupRepositoryMigrationException extends BackupServiceException {

    public BackupRepositoryMigrationException(String message) {
        super(message);
    }

    public BackupRepositoryMigrationException(Throwable cause) {
        super(cause);
    }

    public BackupRepositoryMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
