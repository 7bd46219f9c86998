package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;

public interface BackupReplicationJob extends Job {
	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	JobObjectInfo getTargetVm();

	String getTargetVmName();

	BackupRecoveryMappingInfo getMappingInfo();

}
