package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
	Job.JobState getState();

	String getRecoveredVmIdentifier();

	boolean isGuestToolsPrepared();

}
