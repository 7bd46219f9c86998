package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants.BACKUP_ENCRYPTION;
import com.company.product.api.plugin.features.job.JobConstants.ENCRYPTION_CHAIN_STATE;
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
	private boolean useBackupEncryption;
	private String pSalt;
	private String pIv;
	private String pHash;
	private int compressionFlag;
	private String backupId;
	private ENCRYPTION_CHAIN_STATE encryptionChainState;
	private String accountUuid;
	private String regionUuid;
	private boolean hasEncryptedSource;
	private BACKUP_ENCRYPTION encryptionMode;
}
