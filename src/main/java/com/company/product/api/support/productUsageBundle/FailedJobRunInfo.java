package com.company.product.api.support.productUsageBundle;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class FailedJobRunInfo {
	private List<JobRunErrorInfo> jobRunErrors;
	private String jobType;
	private String hvType;
	private DateTime finished;
	private int noOfJobObjects;
	private double backupDataSizeTotal;
	private long jobRunDurationInMilliseconds;

	/**
	 * The key that groups the statistics of one job type on one hypervisor type.
	 */
	public String generateKey() {
		return jobType + "_" + hvType;
	}
}
