package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface AwsEc2BackupRecoveryJob extends Job {
	com.company.product.api.plugin.features.job.model.JobObjectInfo getSourceBackupObject();

	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo getTargetVm();

}
