package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import lombok.Getter;

/**
 * Locks a savepoint against removal until the retention timestamp (milliseconds).
 */
@Getter
public class SetObjectLockRequest extends AbstractRepositoryRequest {
	private final String backupObjectUuid;
	private final String savepointUuid;
	private final long retentionTimestamp;
	private final BackupEncryptionInfo encryptionInfo;

	public SetObjectLockRequest(PluginBackupRepository backupRepository, String backupObjectUuid, String savepointUuid,
			long retentionTimestamp, BackupEncryptionInfo encryptionInfo) {
		super(backupRepository, null, null);
		this.backupObjectUuid = backupObjectUuid;
		this.savepointUuid = savepointUuid;
		this.retentionTimestamp = retentionTimestamp;
		this.encryptionInfo = encryptionInfo;
	}
}
