package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryJobImpl implements BackupRecoveryJob, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String initialAnnotation;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo sourceProxyTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private int disksToProcess;
	private TargetHostInfo targetHostInfo;
	private BackupRecoveryMappingInfo mappingInfo;
	private String sourceSavepointIdentifier;
	private Boolean powerVmOn;
	private Boolean generateMac;
	private byte[] customState;
	private JobObjectInfo sourceBackupObject;
	private PluginBackupDataStorage sourceBackupRepository;
	private String targetVmName;
	private JobConstants.RECOVERY_TYPE recoveryType;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private String formattedJobStartDate;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private BackupEncryptionInfo backupEncryptionInfo;
}
