package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class BackupReplicationJobImpl implements BackupReplicationJob, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String uuid;
	private String initialAnnotation;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo sourceProxyTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private JobObjectInfo sourceBackupObject;
	private TargetHostInfo targetHostInfo;
	private int disksToProcess;
	private String lastSavepointUuid;
	private String lastBackupSavepointUuid;
	private boolean encryptData;
	private boolean convertToThinDisk;
	private String formattedJobStartDate;
	private byte[] customState;
	private PluginBackupDataStorage sourceBackupRepository;
	private String targetVmName;
	private BackupRecoveryMappingInfo mappingInfo;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private String timestampFormat;
	private BackupEncryptionInfo backupEncryptionInfo;
}
