package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import java.util.Map;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalBackupJob implements Job, StatefulJob, BackupEncryptionJob {
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo sourcePm;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourcePmMetadata;
	private Map<String, Boolean> diskMapping;
	private byte[] customState;
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private TransporterHostInfo proxyTransporter;
	private TransporterHostInfo targetProxyTransporter;
	private TransporterHostProxyInfo transporterHostProxyInfo;
	private int disksToProcess;
	private Map<String,VolumeMappingInfo> volumeMapping;
	private String lastSavepointUuid;
	private boolean useAppAwareProcessing;
	private boolean ignoreAppAwareProcessingFailure;
	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private BackupEncryptionInfo backupEncryptionInfo;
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
}
