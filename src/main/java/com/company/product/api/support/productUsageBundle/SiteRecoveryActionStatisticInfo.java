package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionStatisticInfo {
	private String jobType;
	private List<SuccessfulJobRunInfo> successfulActionRuns;
	private List<FailedJobRunInfo> failedActionRuns;
	private Integer noOfActions;
	private List<SiteRecoveryActionSummaryInfo> actionSummaries;
	private String hvType;

	/**
	 * The key that groups the statistics of one job type on one hypervisor type.
	 */
	public String generateKey() {
		return jobType + "_" + hvType;
	}
}
