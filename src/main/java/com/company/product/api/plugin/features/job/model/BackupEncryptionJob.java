package com.company.product.api.plugin.features.job.model;

/**
 * A job that writes backups and encrypts them as its encryption info says.
 */
public interface BackupEncryptionJob {

	BackupEncryptionInfo getBackupEncryptionInfo();
}
