package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import java.util.Map;

public interface AwsEc2BackupJob extends Job {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	Object getSourceVm();

	Map<String, Boolean> getVolumeMapping();

	Object getSourceVmMetadata();

	Object getTargetBackupObject();

}
