package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to the repository to read a self-backup file into a local file.
 */
@Data
@Accessors(chain = true)
public class DownloadSelfBackupRequest {
    private BackupRepository backupRepository;
    private String backupUuid;
    private String savepointUuid;
    private File targetFile;
    private ProgressListener progressListener;
}
