package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Maintenance of one backup object of a repository; its listener receives the savepoint states.
 */
@Getter
public abstract class BackupObjectMaintenanceRequest extends AbstractRepositoryRequest {
	private final String backupObjectUuid;
	private final MaintenanceListener maintenanceListener;

	protected BackupObjectMaintenanceRequest(PluginBackupRepository backupRepository, String backupObjectUuid,
			MaintenanceListener maintenanceListener, ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.backupObjectUuid = backupObjectUuid;
		this.maintenanceListener = maintenanceListener;
	}
}
