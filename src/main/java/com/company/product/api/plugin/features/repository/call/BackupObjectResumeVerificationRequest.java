package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Resumes an interrupted verification of a backup object's savepoints.
 */
public class BackupObjectResumeVerificationRequest extends BackupObjectMaintenanceRequest {

	public BackupObjectResumeVerificationRequest(PluginBackupRepository backupRepository, String backupObjectUuid, MaintenanceListener maintenanceListener,
			ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
		super(backupRepository, backupObjectUuid, maintenanceListener, progressListener, stopCheckCallback);
	}
}
