package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements VmBackupJob, StatefulJob, BackupEncryptionJob {
	private JobObjectInfo targetBackupObject;
	private byte[] customState;
	private BackupEncryptionInfo backupEncryptionInfo;
}
