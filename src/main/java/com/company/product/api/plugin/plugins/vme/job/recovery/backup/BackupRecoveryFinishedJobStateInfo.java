package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last report of a recovery job: the VM it recovered, null when none was.
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredVmIdentifier();
}
