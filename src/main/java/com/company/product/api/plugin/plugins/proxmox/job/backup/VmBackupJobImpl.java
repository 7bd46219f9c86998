package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements VmBackupJob, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private int disksToProcess;
	private ProxmoxHypervisorHostInfo sourceHostInfo;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo sourceVm;
	private byte[] sourceVmMetadata;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private JobConstants.FULL_BACKUP_MODE fullBackupMode;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private Long bandwidthLimit;
	private BackupEncryptionInfo backupEncryptionInfo;
	private byte[] customState;
}
