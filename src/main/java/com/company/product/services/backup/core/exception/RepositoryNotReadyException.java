package com.company.product.services.backup.core.exception;

/**
 * Thrown when a backup repository is not ready for the requested operation.
 */
public class RepositoryNotReadyException extends BackupServiceException {
    /**
     * The chained setters inherited from BackupServiceException return that type, not this
     * subtype.
     */
    public RepositoryNotReadyException(String message) {
        super(message);
    }
}
