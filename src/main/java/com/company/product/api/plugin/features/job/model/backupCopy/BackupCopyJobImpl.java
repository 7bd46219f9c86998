package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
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
	private byte[] customState;
	private String name;
	private JobObjectInfo targetBackupObject;
	private DateTime jobStartDate;
	private int disksToProcess;
	private PluginBackupDataStorage sourceBackupDataStorage;
	private TransporterHostInfo sourceTransporter;
	private JobObjectInfo sourceBackupObject;
	private TransporterHostInfo sourceProxyTransporter;
	private String sourceSavepointIdentifier;
	private TransporterHostInfo targetTransporter;
	private byte[] sourceSavepointMetadata;
	private TransporterHostInfo targetProxyTransporter;
	private PluginBackupDataStorage targetBackupDataStorage;
	private byte[] sourceVmMetadata;
	private String previousTargetSavepointIdentifier;
	private String internalSourceIdentifier;
	private NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean nextSavepoint;
	private boolean encryptData;
	private BackupEncryptionInfo backupEncryptionInfo;
}
