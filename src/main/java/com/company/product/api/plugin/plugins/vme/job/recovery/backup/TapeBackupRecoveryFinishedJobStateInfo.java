package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
	String getRecoveredVmIdentifier();

}
