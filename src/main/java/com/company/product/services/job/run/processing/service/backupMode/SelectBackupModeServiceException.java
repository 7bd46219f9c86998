package com.company.product.services.job.run.processing.service.backupMode;

/**
 * A failure while choosing the backup mode of a job object.
 */
public class SelectBackupModeServiceException extends Exception {

    public SelectBackupModeServiceException(String message) {
        super(message);
    }

    public SelectBackupModeServiceException(Throwable cause) {
        super(cause);
    }
}
