package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;

public interface VmBackupJob extends Job, BackupEncryptionJob {
}
