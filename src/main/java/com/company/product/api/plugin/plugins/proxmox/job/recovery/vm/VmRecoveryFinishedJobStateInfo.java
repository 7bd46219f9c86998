package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
	Job.JobState getState();

}
