package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BasicJobInfo {
	private String jobType;
	private String hvType;
	private String retentionApproach;
	private Boolean maintainExactCopy;
	private Boolean synchronizeRps;
	private Boolean keepRpsForever;
	private Boolean copyOneLatestOnly;
	private Integer keepXLastRps;
	private Integer dailyRpRetention;
	private Integer weeklyRpRetention;
	private Integer monthlyRpRetention;
	private Integer yearlyRpRetention;
	private List<JobScheduleInfo> jobScheduleInfos;
}
