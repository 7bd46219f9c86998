package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmeMetadata {
	private DateTime expired;
	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
	private Boolean useJobRetention;
	private DateTime copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private String jobName;
	private String jobUuid;
	private BackupEncryptionInfo backupEncryptionInfo;
	private PluginConstants.S3_STORAGE_CLASS s3StorageClass;
}
