package com.company.product.api.plugin.plugins.physical.job.backup.fileLevel;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import java.util.Map;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelBackupJob implements Job, StatefulJob, BackupEncryptionJob {
	private JobObjectInfo targetBackupObject;
	private byte[] customState;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private PhysicalTransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo proxyTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private TransporterHostInfo targetRelayTransporter;
	private TransporterHostProxyInfo transporterHostProxyInfo;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo sourcePm;
	private Map<String, Boolean> diskMapping;
	private Map<String,VolumeMappingInfo> volumeMapping;
	private String lastSavepointUuid;
	private boolean useAppAwareProcessing;
	private boolean ignoreAppAwareProcessingFailure;
	private BackupEncryptionInfo backupEncryptionInfo;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private boolean fullBackup;
	private JobConstants.FULL_BACKUP_MODE fullBackupMode;
	private String formattedJobStartDate;
	private Credential credential;
	private Long bandwidthLimit;
	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
	private boolean encryptData;
	private boolean profilingEnabled;
	private Integer blockSize;
	private Integer snapshotSize;
	private String timestampFormat;
	private CollectHostInfoResponse hostInfoResponse;
	private String customTargetBackupUuid;
	private Integer sectorSize;
	private int disksToProcess;
	private List<String> sourceFolders;
	private byte[] sourceFileLevelMetadata;
}
