package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Uploads a self-backup file of the product to a repository.
 */
@Getter
public class CreateSelfBackupRequest extends AbstractRepositoryRequest {
	private final String backupUuid;
	private final String filePath;
	private final String created;
	private final String createdDisplayName;
	private final byte[] metadata;

	public CreateSelfBackupRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, String backupUuid, String filePath, String created, String createdDisplayName, byte[] metadata) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.backupUuid = backupUuid;
		this.filePath = filePath;
		this.created = created;
		this.createdDisplayName = createdDisplayName;
		this.metadata = metadata;
	}
}
