package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Replaces the source item metadata stored with a savepoint.
 */
@Getter
public class UpdateSavepointMetadataRequest extends AbstractRepositoryRequest {
	private final String savepointId;
	private final byte[] metadata;

	public UpdateSavepointMetadataRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, String savepointId, byte[] metadata) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.savepointId = savepointId;
		this.metadata = metadata;
	}
}
