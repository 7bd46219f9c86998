package com.company.product.api.plugin.features.repository.call;

import java.util.List;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Destroys savepoints of a backup object.
 */
@Getter
public class DestroyBackupSavepointsRequest extends AbstractRepositoryRequest {
	private final String backupUuid;
	private final List<SavepointDestroyInfo> spDestroyList;

	public DestroyBackupSavepointsRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, String backupUuid, List<SavepointDestroyInfo> spDestroyList) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.backupUuid = backupUuid;
		this.spDestroyList = spDestroyList;
	}
}
