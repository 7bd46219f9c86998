package com.company.product.api.services.backup;

/**
 * Thrown by {@link BackupManagement} when an operation on repositories, backups or recovery points fails.
 */
public class BackupManagementException extends Exception {

    public BackupManagementException(String message) {
        super(message);
    }

    public BackupManagementException(Throwable cause) {
        super(cause);
    }

    public BackupManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
