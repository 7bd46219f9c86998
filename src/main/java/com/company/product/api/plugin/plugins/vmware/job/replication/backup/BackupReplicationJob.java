package com.company.product.api.plugin.plugins.vmware.job.replication.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;

public interface BackupReplicationJob extends Job {
	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	JobObjectInfo getTargetVm();

	String getTargetVmName();

	BackupRecoveryMappingInfo getMappingInfo();

	TargetHostInfo getTargetHostInfo();

}
