package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.Job;

public interface VmBootJob extends Job {
	boolean isDestroy();

	String getBackupObject();

	com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage getSourceBackupRepository();

	String getTargetVmName();

}
