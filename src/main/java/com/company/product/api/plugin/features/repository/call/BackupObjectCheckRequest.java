package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Checks the data of a backup object's savepoints without repairing them.
 */
public class BackupObjectCheckRequest extends BackupObjectMaintenanceRequest {

	public BackupObjectCheckRequest(PluginBackupRepository backupRepository, String backupObjectUuid, MaintenanceListener maintenanceListener,
			ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
		super(backupRepository, backupObjectUuid, maintenanceListener, progressListener, stopCheckCallback);
	}
}
