package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.factory.PluginConstants.SAVEPOINT_PROTECTED_POLICY;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class Office365Metadata {
	private String jobName;
	private String jobUuid;
	private String jobScheduleName;
	private DateTime expired;
	private SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private BackupEncryptionInfo backupEncryptionInfo;
}
