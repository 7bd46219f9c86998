package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.factory.PluginConstants.SAVEPOINT_PROTECTED_POLICY;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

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
}
