package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class Ec2InstanceMetadata {
	private DateTime expired;
	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private DateTime copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private List<RansomwareScanLog> ransomwareScanLogList;
	private List<Ec2InstanceMetadata.NicMetadata> nicMetadataList;
	private String availabilityZoneId;
	private String securityGroupIds;
	private String jobName;
	private String jobUuid;
	private BackupEncryptionInfo backupEncryptionInfo;

	/**
	 * Where a network interface of the instance was attached.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class NicMetadata {
		private String mac;
		private String vpcId;
		private String subnetId;
		private String availabilityZoneId;
		private String securityGroupIds;
	}
}
