package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface BackupRecoveryJob extends Job {
	com.company.product.api.plugin.features.job.model.JobObjectInfo getSourceBackupObject();

	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	String getTargetVmName();

	Boolean getPowerVmOn();

}
