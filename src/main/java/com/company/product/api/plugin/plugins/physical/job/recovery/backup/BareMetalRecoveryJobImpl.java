package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Restores a recovery point of a physical machine's backup onto a machine booted from the bare
 * metal recovery media: the source transporter reads the backup from its repository and writes
 * it through the transporter running on the booted machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BareMetalRecoveryJobImpl implements BareMetalRecoveryJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private TransporterHostInfo sourceTransporter;
	private TransporterHostInfo targetTransporter;
	private PluginBackupRepository sourceBackupRepository;
	private String backupObjectUuid;
	private String savepointUuid;
	/**
	 * Source disk identifier to the target disk of the booted machine.
	 */
	private Map<String, String> disksMapping;
	private BackupEncryptionInfo backupEncryptionInfo;
}
