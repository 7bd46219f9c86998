package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Repairs an interrupted space reclaim of a repository.
 */
@Getter
public class RepositoryRepairSpaceReclaimRequest extends AbstractRepositoryRequest {

	public RepositoryRepairSpaceReclaimRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback) {
		super(backupRepository, progressListener, stopCheckCallback);
	}
}
