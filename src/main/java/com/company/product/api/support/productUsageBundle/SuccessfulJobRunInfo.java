package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SuccessfulJobRunInfo {
	private String jobType;
	private DateTime finished;
	private String hvType;
	private Integer noOfJobObjects;
	private double backupDataSizeTotal;
	private Long jobRunDurationInMilliseconds;

	/**
	 * The key that groups the statistics of one job type on one hypervisor type.
	 */
	public String generateKey() {
		return jobType + "_" + hvType;
	}
}
