package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last report of a recovery job: the VM it recovered, null when none was, and whether the guest tools were prepared in it.
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredVmIdentifier();

	/**
	 * False when the recovered VM still needs its guest tools prepared; a plugin that does not
	 * prepare them reports true.
	 */
	default boolean isGuestToolsPrepared() {
		return true;
	}
}
