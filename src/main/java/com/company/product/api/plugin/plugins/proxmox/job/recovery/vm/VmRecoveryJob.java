package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.Job;

public interface VmRecoveryJob extends Job {
	com.company.product.api.plugin.features.job.model.JobObjectInfo getSourceVm();

}
