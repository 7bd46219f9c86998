package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * The last report of a backup job: the backup object it wrote to.
 */
public interface VmBackupFinishedJobStateInfo extends FinishedJobStateInfo {

	AbstractPluginBackupObject getBackupObject();
}
