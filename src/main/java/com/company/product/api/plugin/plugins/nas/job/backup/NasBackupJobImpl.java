package com.company.product.api.plugin.plugins.nas.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The backup of a NAS file share, read at its path through the source transporter, into a backup
 * object of the target repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasBackupJobImpl implements Job, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private JobObjectInfo sourceShare;
	private String sourcePath;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private BackupEncryptionInfo backupEncryptionInfo;
	private byte[] customState;
}
