package com.company.product.api.plugin.plugins.vmware.job.replication.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A replication of a VMware VM from its backup to a replica VM: the backup object and the
 * repository that holds it, the replica and its host, and where each disk and NIC goes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupReplicationJobImpl implements BackupReplicationJob, StatefulJob {
	private String name;
	private String uuid;
	private String initialAnnotation;
	private DateTime jobStartDate;
	private String formattedJobStartDate;
	private TransporterHostInfo sourceTransporter;
	private VmwareTransporterHostInfo targetTransporter;
	private int disksToProcess;
	private byte[] customState;
	private JobObjectInfo sourceBackupObject;
	private PluginBackupDataStorage sourceBackupRepository;
	private TargetHostInfo targetHostInfo;
	private JobObjectInfo targetVm;
	private String targetVmName;
	private BackupRecoveryMappingInfo mappingInfo;
	private String lastSavepointUuid;
	private String lastBackupSavepointUuid;
	private boolean encryptData;
	private boolean convertToThinDisk;
	private boolean profilingEnabled;
	private Long bandwidthLimit;
	private BackupEncryptionInfo backupEncryptionInfo;
}
