package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The backup of one VM of a vCloud vApp, read from the vCenter that runs it through the source
 * transporter, into a backup object of the target repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements Job, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private VcloudHypervisorHostInfo sourceHost;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private JobObjectInfo sourceVapp;
	private JobObjectInfo sourceVm;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourceVmMetadata;
	private BackupEncryptionInfo backupEncryptionInfo;
	private byte[] customState;
}
