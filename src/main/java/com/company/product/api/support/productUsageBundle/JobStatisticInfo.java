package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticInfo {
	private List<BasicJobInfo> basicJobInfos;
	private String jobType;
	private List<SuccessfulJobRunInfo> successfulJobRuns;
	private List<FailedJobRunInfo> failedJobRuns;
	private String hvType;
	private Integer noOfIncrementalRps;
	private Integer noOfFullSyntheticRps;
	private Integer noOfFullActiveRps;
	private Integer noOfSuccessfulJobRuns;
	private Integer noOfFailedJobRuns;

	/**
	 * The key that groups the statistics of one job type on one hypervisor type.
	 */
	public String generateKey() {
		return jobType + "_" + hvType;
	}
}
