package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The backup of one Microsoft 365 item (a mailbox, OneDrive, site, group or team) of a tenant,
 * read through the target transporter, into a backup object of the target repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365BackupJobImpl implements Job, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private String tenantId;
	private JobObjectInfo sourceItem;
	private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourceItemMetadata;
	private BackupEncryptionInfo backupEncryptionInfo;
	private byte[] customState;
}
