package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements VmBackupJob, StatefulJob, BackupEncryptionJob {
	private JobObjectInfo targetBackupObject;
	private byte[] customState;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo sourceProxyTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private int disksToProcess;
	private VmeHypervisorHostInfo sourceHostInfo;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo sourceVm;
	private String domainName;
	private List<VmBackupDiskInfo> sourceDisks;
	private List<VmBackupNicInfo> sourceNics;
	private Integer sourceVmCoreCount;
	private Integer sourceVmMemoryMb;
	private BackupEncryptionInfo backupEncryptionInfo;
	/** The source VM's metadata as stored with the savepoint. */
	private byte[] sourceVmMetadata;
	private VmeManagerInfo managerInfo;
	private Long sourceVmId;
	private Long sourceServerId;
	private VmBackupMappingInfo vmMappingInfo;
	private boolean sourceVmTemplate;
	private String lastSavepointUuid;
	private String checkpointName;
	private boolean useAppAwareProcessing;
	private boolean ignoreAppAwareProcessingFailure;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean encryptData;
	private boolean skipSwap;
	private boolean skipUnusedBlocks;
	private boolean checkSkipUnusedBlocks;
	private boolean profilingEnabled;
	private Integer blockSize;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
	private boolean resetCbt;
	private String formattedJobStartDate;
	private boolean fullBackup;
	private JobConstants.FULL_BACKUP_MODE fullBackupMode;
	private Long bandwidthLimit;
	private String timestampFormat;
	private String customTargetBackupUuid;
}
