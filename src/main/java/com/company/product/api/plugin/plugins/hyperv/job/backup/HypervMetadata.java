package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.factory.PluginConstants.SAVEPOINT_PROTECTED_POLICY;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@Accessors(chain = true)
public class HypervMetadata {
	private String jobUuid;
	private String jobName;
	private String jobScheduleName;
	private DateTime expired;
	private Boolean useJobRetention;
	private SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private BackupEncryptionInfo backupEncryptionInfo;
	private DateTime copied;
	private String migratedByFederatedRepositoryUuid;
	private List<RansomwareScanLog> ransomwareScanLogList = new ArrayList<>();
}
