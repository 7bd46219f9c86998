package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Resumes an interrupted maintenance of a repository with the options it was started with.
 */
@Getter
public class RepositoryResumeMaintenanceRequest extends AbstractRepositoryRequest implements RepositoryMaintenanceRequest {
	private final MaintenanceListener maintenanceListener;

	public RepositoryResumeMaintenanceRequest(PluginBackupRepository backupRepository, MaintenanceListener maintenanceListener,
			ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.maintenanceListener = maintenanceListener;
	}
}
