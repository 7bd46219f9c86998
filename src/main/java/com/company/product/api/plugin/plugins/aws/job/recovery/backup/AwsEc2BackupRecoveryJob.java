package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface AwsEc2BackupRecoveryJob extends Job {
	Object getSourceBackupObject();

	Object getSourceBackupRepository();

	String getTargetVm();

}
