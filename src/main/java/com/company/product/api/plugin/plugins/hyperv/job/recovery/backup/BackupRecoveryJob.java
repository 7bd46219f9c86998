package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface BackupRecoveryJob extends Job {
	Object getSourceBackupObject();

	Object getSourceBackupRepository();

	Object getTargetVmName();

}
