package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public interface BackupCopyFinishedJobStateInfo extends FinishedJobStateInfo {
	Object getTotalCopied();

	AbstractPluginBackupObject getBackupObject();

}
