package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

public interface BackupRecoveryJob extends Job {
	JobObjectInfo getSourceBackupObject();

	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	BackupRecoveryMappingInfo getMappingInfo();

	TargetHostInfo getTargetHostInfo();

	JobObjectInfo getTargetVm();

	String getTargetVmName();

	boolean isPowerVmOn();

}
