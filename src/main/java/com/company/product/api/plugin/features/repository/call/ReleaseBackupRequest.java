package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Releases a savepoint of a backup object that a job left unreleased.
 */
@Getter
public class ReleaseBackupRequest extends AbstractRepositoryRequest {
	private final String backupUuid;
	private final String savepointUuid;

	public ReleaseBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, String backupUuid, String savepointUuid) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.backupUuid = backupUuid;
		this.savepointUuid = savepointUuid;
	}
}
