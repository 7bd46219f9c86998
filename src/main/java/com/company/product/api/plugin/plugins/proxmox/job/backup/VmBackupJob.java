package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;

public interface VmBackupJob extends Job {
	Object getTargetBackupRepository();

	boolean isFullBackup();

	JobObjectInfo getSourceVm();

	Object getSourceVmMetadata();

	Object getTargetBackupObject();

}
