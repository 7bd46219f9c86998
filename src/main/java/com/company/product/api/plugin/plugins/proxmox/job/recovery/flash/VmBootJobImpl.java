package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.features.job.JobConstants.RECOVERY_TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmBootJobImpl implements Job, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String initialAnnotation;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private PluginBackupDataStorage sourceBackupRepository;
	private TargetHostInfo targetHostInfo;
	private String backupObjectUuid;
	private BackupRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String savepointUuid;
	private boolean powerVmOn;
	private Boolean generateMac;
	private RECOVERY_TYPE recoveryType;
	private byte[] customState;
	/** Whether the booted VM is discarded when the job ends. */
	private boolean destroy;
	private String formattedJobStartDate;
	private TransporterHostInfo proxyTransporter;
	private TransporterHostInfo targetTransporter;
	private BackupEncryptionInfo backupEncryptionInfo;
}
