package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.aws.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The backup of one EC2 instance, with the volumes the job backs up, into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(of = {"name", "uuid", "sourceVm", "fullBackup"})
public class AwsEc2BackupJobImpl implements AwsEc2BackupJob, StatefulJob, BackupEncryptionJob {
	private String name;
	private String uuid;
	private DateTime jobStartDate;
	private AwsAccountInfo sourceAccountInfo;
	private Ec2InstanceInfo sourceVm;
	private Map<String, Boolean> volumeMapping;
	private PluginBackupRepository targetBackupRepository;
	private JobObjectInfo targetBackupObject;
	private boolean fullBackup;
	private byte[] sourceVmMetadata;
	private byte[] customState;
	private BackupEncryptionInfo backupEncryptionInfo;
}
