package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import java.util.Map;

public interface AwsEc2BackupJob extends Job {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo getSourceVm();

	Map<String, Boolean> getVolumeMapping();

	byte[] getSourceVmMetadata();

	com.company.product.api.plugin.features.job.model.JobObjectInfo getTargetBackupObject();

}
