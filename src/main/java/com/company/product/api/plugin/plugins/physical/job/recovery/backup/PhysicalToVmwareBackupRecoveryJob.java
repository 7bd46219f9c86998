package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

public interface PhysicalToVmwareBackupRecoveryJob extends Job {
	TargetHostInfo getTargetHostInfo();

	BackupRecoveryMappingInfo getMappingInfo();

	JobObjectInfo getTargetVm();

	String getTargetVmName();

	boolean isPowerVmOn();

	long getMemorySize();

	int getNumberOfCpus();

	int getNumberOfCores();

}
