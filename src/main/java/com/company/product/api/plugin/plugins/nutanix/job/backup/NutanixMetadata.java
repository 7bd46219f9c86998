package com.company.product.api.plugin.plugins.nutanix.job.backup;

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
public class NutanixMetadata {
	private DateTime expired;
	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private DateTime copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private List<RansomwareScanLog> ransomwareScanLogList;
	private String jobName;
	private String jobUuid;
	private BackupEncryptionInfo backupEncryptionInfo;
}
