package com.company.product.services.job.run.processing.service.backupMode.call;

import com.company.product.api.plugin.features.job.JobConstants;

/**
 * Whether the next backup of a job object is a full one and, when it is, how the full backup is
 * made. The mode is null for an incremental backup and for savepoints kept outside the backup
 * repository.
 */
public class SelectBackupModeResponse {
    private final boolean fullBackup;
    private final JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private boolean forcedByEncryptionChange;

    public SelectBackupModeResponse(boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackup = fullBackup;
        this.fullBackupMode = fullBackupMode;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    /**
     * True when the full backup is made only because the backup encryption changed.
     */
    public boolean isForcedByEncryptionChange() {
        return forcedByEncryptionChange;
    }

    public SelectBackupModeResponse setForcedByEncryptionChange(boolean forcedByEncryptionChange) {
        this.forcedByEncryptionChange = forcedByEncryptionChange;
        return this;
    }

    @Override
    public String toString() {
        return "full backup: " + fullBackup + ", mode: " + fullBackupMode + ", forced by encryption change: " + forcedByEncryptionChange;
    }
}
