package com.company.product.services.backup.repository;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when a backup repository migration fails.
 */
public class BackupRepositoryMigrationServiceException extends GenericServiceException {

    public BackupRepositoryMigrationServiceException(String message) {
        super(message);
    }

    public BackupRepositoryMigrationServiceException(Throwable cause) {
        super(cause);
    }

    public BackupRepositoryMigrationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
