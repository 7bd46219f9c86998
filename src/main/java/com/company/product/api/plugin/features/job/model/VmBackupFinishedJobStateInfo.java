package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;

public interface VmBackupFinishedJobStateInfo extends FinishedJobStateInfo {
	ProxmoxPluginBackupObject getBackupObject();

	Job.JobState getState();

}
