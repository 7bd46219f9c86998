package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Recovers a recovery point of a physical machine's backup to a VM on a VMware host: the source
 * transporter reads the backup from its repository and writes the VM's disks to the mapped
 * datastores.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalToVmwareBackupRecoveryJobImpl implements PhysicalToVmwareBackupRecoveryJob, StatefulJob {
	private TargetHostInfo targetHostInfo;
	private BackupRecoveryMappingInfo mappingInfo;
	private JobObjectInfo targetVm;
	private String targetVmName;
	private boolean powerVmOn;
	private long memorySize;
	private int numberOfCpus;
	private int numberOfCores;
	private String name;
	private String initialAnnotation;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private byte[] customState;
	private PluginBackupRepository sourceBackupRepository;
	private String backupObjectUuid;
	private String savepointUuid;
	private Boolean generateMac;
	private JobConstants.RECOVERY_TYPE recoveryType;
	private String formattedJobStartDate;
	private TransporterHostInfo proxyTransporter;
	private BackupEncryptionInfo backupEncryptionInfo;
}
