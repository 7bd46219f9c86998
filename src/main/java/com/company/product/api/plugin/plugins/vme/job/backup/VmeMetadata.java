package com.company.product.api.plugin.plugins.vme.job.backup;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class VmeMetadata {
	private DateTime expired;
	private Object protectedPolicy;
	private Object useJobRetention;
	private Long copied;
	private String jobScheduleName;
	private String migratedByFederatedRepositoryUuid;
	private String jobName;
	private String jobUuid;
}
