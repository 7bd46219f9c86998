package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

public interface VmBackupJob extends Job {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	com.company.product.api.plugin.features.job.model.JobObjectInfo getSourceVm();

	com.company.product.api.plugin.features.transporter.model.TransporterHostInfo getSourceTransporter();

	byte[] getSourceVmMetadata();

	com.company.product.api.plugin.features.job.model.JobObjectInfo getTargetBackupObject();

}
