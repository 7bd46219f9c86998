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
import com.company.product.services.job.management.core.model.JobOptions.NETWORK_ACCELERATION_MODE;
import java.util.Map;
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
	private NETWORK_ACCELERATION_MODE networkAccelerationMode;
	private BackupEncryptionInfo backupEncryptionInfo;
}
