package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

public interface VmBackupJob extends Job {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	JobObjectInfo getSourceVm();

	byte[] getSourceVmMetadata();

	JobObjectInfo getTargetBackupObject();

}
