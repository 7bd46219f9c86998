package com.company.product.api.plugin.plugins.hyperv.job.backup;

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
}
