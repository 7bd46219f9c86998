package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.model.Job;

public interface VmBackupJob extends Job {
	Object getTargetBackupRepository();

	boolean isFullBackup();

	Object getSourceVm();

	Object getTransportMode();

	Object getSourceTransporter();

	Object getSourceVmMetadata();

	Object getTargetBackupObject();

}
