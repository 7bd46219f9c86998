package com.company.product.api.services.backup;

/**
 * Thrown by {@link BackupImportManagement} when an import step fails.
 */
public class BackupImportManagementException extends Exception {

    public BackupImportManagementException(Throwable cause) {
        super(cause);
    }
}
