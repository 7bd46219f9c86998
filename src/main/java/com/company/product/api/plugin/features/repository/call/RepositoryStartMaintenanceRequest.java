package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts the maintenance of a repository: a check and repair, a consolidation (space reclaim) and
 * a verification of the backups, each when asked for.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryStartMaintenanceRequest extends AbstractRepositoryRequest implements RepositoryMaintenanceRequest {
	private final MaintenanceListener maintenanceListener;
	private boolean checkAndRepair;
	private boolean consolidate;
	private boolean verify;

	public RepositoryStartMaintenanceRequest(PluginBackupRepository backupRepository, MaintenanceListener maintenanceListener,
			ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.maintenanceListener = maintenanceListener;
	}
}
