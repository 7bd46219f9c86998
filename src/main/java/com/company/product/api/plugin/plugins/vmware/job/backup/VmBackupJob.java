package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

public interface VmBackupJob extends Job, BackupEncryptionJob {
	PluginBackupRepository getTargetBackupRepository();

	boolean isFullBackup();

	Object getSourceVm();

	JobConstants.TRANSPORT_MODE getTransportMode();

	Object getSourceTransporter();

	Object getSourceVmMetadata();

	Object getTargetBackupObject();

}
