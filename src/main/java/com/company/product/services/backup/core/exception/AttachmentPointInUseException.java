package com.company.product.services.backup.core.exception;

/**
 * Thrown when the point a repository is to be attached at is used by another repository.
 */
public class AttachmentPointInUseException extends BackupServiceException {

    public AttachmentPointInUseException(String message) {
        super(message);
    }

    public AttachmentPointInUseException(String message, Throwable cause) {
        super(message, cause);
    }
}
