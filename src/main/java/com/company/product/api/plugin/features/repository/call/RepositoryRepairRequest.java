package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;

/**
 * Repairs a repository's metadata from what its storage holds.
 */
@Getter
public class RepositoryRepairRequest extends AbstractRepositoryRequest {
	private final boolean overwriteRepositoryMetadata;
	private final boolean overwriteRecoveredBackupObject;
	private final boolean deleteNonRecoverableObject;
	/**
	 * The backup object the repair is limited to, or null to repair the whole repository.
	 */
	private String backupObjectUuid;

	public RepositoryRepairRequest(PluginBackupRepository backupRepository, ProgressListener progressListener,
			StopCheckCallback stopCheckCallback, boolean overwriteRepositoryMetadata, boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObject) {
		super(backupRepository, progressListener, stopCheckCallback);
		this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
		this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
		this.deleteNonRecoverableObject = deleteNonRecoverableObject;
	}

	public RepositoryRepairRequest setBackupObjectUuid(String backupObjectUuid) {
		this.backupObjectUuid = backupObjectUuid;
		return this;
	}
}
