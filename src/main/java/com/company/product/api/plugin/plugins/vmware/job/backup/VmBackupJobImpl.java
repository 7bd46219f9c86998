package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The backup of one VMware VM into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(of = {"name", "uuid", "sourceVm", "fullBackup"})
public class VmBackupJobImpl implements VmBackupJob, StatefulJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private JobObjectInfo sourceVm;
	private TransporterHostInfo sourceTransporter;
	private JobConstants.TRANSPORT_MODE transportMode;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourceVmMetadata;
	private byte[] customState;
	private BackupEncryptionInfo backupEncryptionInfo;
}
