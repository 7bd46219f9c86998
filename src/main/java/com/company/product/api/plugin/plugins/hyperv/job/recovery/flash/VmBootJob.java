package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public interface VmBootJob extends Job {
	boolean isDestroy();

	AbstractPluginBackupObject getBackupObject();

	Object getSourceBackupRepository();

	String getTargetVmName();

}
