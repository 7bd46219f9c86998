package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

public interface VmBackupJob extends Job, BackupEncryptionJob {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	com.company.product.api.plugin.features.job.model.JobObjectInfo getSourceVm();

	JobConstants.TRANSPORT_MODE getTransportMode();

	com.company.product.api.plugin.features.transporter.model.TransporterHostInfo getSourceTransporter();

	byte[] getSourceVmMetadata();

	com.company.product.api.plugin.features.job.model.JobObjectInfo getTargetBackupObject();

}
