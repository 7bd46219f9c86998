package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;

public interface BackupCopyJob extends Job, BackupEncryptionJob {
}
