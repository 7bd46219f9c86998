package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * A call on a backup repository: the repository, where the plugin reports its progress (in
 * hundredths of a percent) and how it learns that the call was stopped. Either may be null.
 */
@Getter
public abstract class AbstractRepositoryRequest {
	private final PluginBackupRepository backupRepository;
	private final ProgressListener progressListener;
	private final StopCheckCallback stopCheckCallback;

	protected AbstractRepositoryRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback) {
		this.backupRepository = backupRepository;
		this.progressListener = progressListener;
		this.stopCheckCallback = stopCheckCallback;
	}

	/**
	 * True once the caller has stopped the call; never true without a stop callback.
	 */
	public boolean isStopped() {
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}
}
