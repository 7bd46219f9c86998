package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupEncryptionInfo {
	private String hash;
	private String salt;
	private String iv;
	private boolean needPassword;
	private String kmsUuid;
	private String kHash;
	private String accountUuid;
	private String regionUuid;
	private boolean useBackupEncryption;
	private String pSalt;
	private String pIv;
	private String pHash;
	private int compressionFlag;
	private String backupId;
	private JobConstants.ENCRYPTION_CHAIN_STATE encryptionChainState;
	private boolean hasEncryptedSource;
	private JobConstants.BACKUP_ENCRYPTION encryptionMode;

	/**
	 * A copy to store in a savepoint's metadata.
	 */
	public BackupEncryptionInfo copyForMetadata() {
		BackupEncryptionInfo copy = new BackupEncryptionInfo();
		copy.hash = hash;
		copy.salt = salt;
		copy.iv = iv;
		copy.needPassword = needPassword;
		copy.kmsUuid = kmsUuid;
		copy.kHash = kHash;
		copy.useBackupEncryption = useBackupEncryption;
		copy.pSalt = pSalt;
		copy.pIv = pIv;
		copy.pHash = pHash;
		copy.compressionFlag = compressionFlag;
		copy.backupId = backupId;
		copy.encryptionChainState = encryptionChainState;
		copy.accountUuid = accountUuid;
		copy.regionUuid = regionUuid;
		copy.hasEncryptedSource = hasEncryptedSource;
		copy.encryptionMode = encryptionMode;
		return copy;
	}
}
