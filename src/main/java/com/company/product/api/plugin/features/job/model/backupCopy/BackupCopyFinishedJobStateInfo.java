package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * The last report of a backup copy job: the backup object it wrote to and what it copied.
 */
public interface BackupCopyFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

	AbstractPluginBackupObject getBackupObject();
}
