package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface BackupCopyFinishedJobStateInfo extends FinishedJobStateInfo {
	Object getTotalCopied();

}
