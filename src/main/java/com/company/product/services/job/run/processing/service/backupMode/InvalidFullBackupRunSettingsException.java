package com.company.product.services.job.run.processing.service.backupMode;

/**
 * Thrown when the full backup run settings are invalid.
 */
public class InvalidFullBackupRunSettingsException extends SelectBackupModeServiceException {

    /**
     * The message is passed unchanged to SelectBackupModeServiceException.
     */
    public InvalidFullBackupRunSettingsException(String message) {
        super(message);
    }
}
