package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackupEncryptionMetadata {
	private BackupEncryptionInfo backupEncryptionInfo;
}
