package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to the repository to store a self-backup file.
 */
@Data
@Accessors(chain = true)
public class UploadSelfBackupRequest {
    private BackupRepository backupRepository;
    private String backupUuid;
    private File file;
    private ProgressListener progressListener;
    private SelfBackupMetadata metadata;
}
