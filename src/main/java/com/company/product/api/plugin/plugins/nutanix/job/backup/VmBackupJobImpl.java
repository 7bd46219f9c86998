package com.company.product.api.plugin.plugins.nutanix.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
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
 * The backup of one Nutanix AHV VM into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(of = {"name", "uuid", "sourceVm", "fullBackup"})
public class VmBackupJobImpl implements Job, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private JobObjectInfo sourceVm;
	private TransporterHostInfo sourceTransporter;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourceVmMetadata;
	private byte[] customState;
	private BackupEncryptionInfo backupEncryptionInfo;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
}
