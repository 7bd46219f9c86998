package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryJobImpl implements Job, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private int disksToProcess;
	private PluginBackupDataStorage sourceBackupRepository;
	private VmeHypervisorHostInfo targetHostInfo;
	private VmeManagerInfo managerInfo;
	private Long zoneId;
	private Long hostId;
	private JobObjectInfo sourceBackupObject;
	private BackupRecoveryMappingInfo mappingInfo;
	private String targetVmName;
	private String sourceSavepointIdentifier;
	private byte[] customState;
	private Boolean powerVmOn;
	private Boolean generateMac;
	private JobConstants.RECOVERY_TYPE recoveryType;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private String formattedJobStartDate;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private BackupEncryptionInfo backupEncryptionInfo;
}
