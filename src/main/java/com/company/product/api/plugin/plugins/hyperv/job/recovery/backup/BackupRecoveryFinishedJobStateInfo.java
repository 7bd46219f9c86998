package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
	Object getRecoveredVmIdentifier();

}
