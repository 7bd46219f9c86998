package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to upload a self-backup file into a repository and account it there.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class UploadSelfBackupRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;
    private BackupObject backupObject;
    private File file;
    private ProgressListener progressListener;
    private SelfBackupMetadata metadata;
    private Long protectionPasswordId;
}
