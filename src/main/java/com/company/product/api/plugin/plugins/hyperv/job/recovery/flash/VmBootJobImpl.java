package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmBootJobImpl implements VmBootJob, StatefulJob {
	private JobObjectInfo targetVm;
	private String name;
	private String initialAnnotation;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private byte[] customState;
	private boolean destroy;
	private String backupObject;
	private PluginBackupDataStorage sourceBackupRepository;
	private String targetVmName;
	private TargetHostInfo targetHostInfo;
	private String backupObjectUuid;
	private FlashBootMappingInfo mappingInfo;
	private String savepointUuid;
	private boolean powerVmOn;
	private Boolean generateMac;
	private JobConstants.RECOVERY_TYPE recoveryType;
	private String formattedJobStartDate;
	private TransporterHostInfo proxyTransporter;
	private BackupEncryptionInfo backupEncryptionInfo;
}
