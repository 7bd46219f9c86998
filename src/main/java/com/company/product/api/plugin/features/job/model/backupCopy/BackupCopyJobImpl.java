package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class BackupCopyJobImpl implements BackupCopyJob, StatefulJob, BackupEncryptionJob {
	private String uuid;
	private String name;
	private DateTime jobStartDate;
	private int disksToProcess;
	private PluginBackupDataStorage sourceBackupDataStorage;
	private JobObjectInfo sourceBackupObject;
	private String sourceSavepointIdentifier;
	private byte[] sourceSavepointMetadata;
	private PluginBackupDataStorage targetBackupDataStorage;
	private JobObjectInfo targetBackupObject;
	private String previousTargetSavepointIdentifier;
	private String internalSourceIdentifier;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private boolean fullBackup;
	private JobConstants.FULL_BACKUP_MODE fullBackupMode;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
	private BackupEncryptionInfo backupEncryptionInfo;
	private String customTargetBackupUuid;
	private byte[] customState;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo sourceProxyTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private byte[] sourceVmMetadata;
	private boolean nextSavepoint;
	private Integer blockSize;
	private Integer sectorSize;
}
