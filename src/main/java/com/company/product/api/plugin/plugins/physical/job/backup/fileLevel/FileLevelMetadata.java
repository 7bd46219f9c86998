package com.company.product.api.plugin.plugins.physical.job.backup.fileLevel;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class FileLevelMetadata {
	private DateTime expired;
	private Object protectedPolicy;
	private Object useJobRetention;
	private Long copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private String jobName;
	private String jobUuid;
}
