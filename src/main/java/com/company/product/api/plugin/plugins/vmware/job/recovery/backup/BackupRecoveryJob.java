package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

public interface BackupRecoveryJob extends Job {
	Object getSourceBackupObject();

	Object getSourceBackupRepository();

	BackupRecoveryMappingInfo getMappingInfo();

	TargetHostInfo getTargetHostInfo();

	JobObjectInfo getTargetVm();

	String getTargetVmName();

	boolean isPowerVmOn();

}
