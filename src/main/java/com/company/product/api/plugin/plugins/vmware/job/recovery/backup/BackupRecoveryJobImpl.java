package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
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
	private VmwareTransporterHostInfo targetTransporter;
	private int disksToProcess;
	private byte[] customState;
	private JobObjectInfo sourceBackupObject;
	private PluginBackupDataStorage sourceBackupRepository;
	private BackupRecoveryMappingInfo mappingInfo;
	private TargetHostInfo targetHostInfo;
	private String targetVmName;
	private boolean powerVmOn;
	private boolean sourceVmTemplate;
	private String sourceSavepointIdentifier;
	private boolean generateMac;
	private JobConstants.RECOVERY_TYPE recoveryType;
	private boolean convertToThinDisk;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private JobConstants.TRANSPORT_MODE transporterMode;
	private boolean encryptData;
	private String formattedJobStartDate;
	private Long bandwidthLimit;
	private boolean profilingEnabled;
	private boolean enabledMultipleChannelsProcessing;
	private Integer channelsPerDisk;
	private BackupEncryptionInfo backupEncryptionInfo;
}
