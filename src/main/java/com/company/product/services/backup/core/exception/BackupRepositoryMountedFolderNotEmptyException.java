package com.company.product.services.backup.core.exception;

/**
 * Thrown when the folder a repository share is mounted on is not empty.
 */
public class BackupRepositoryMountedFolderNotEmptyException extends BackupServiceException {

    public BackupRepositoryMountedFolderNotEmptyException(String message) {
        super(message);
    }
}
