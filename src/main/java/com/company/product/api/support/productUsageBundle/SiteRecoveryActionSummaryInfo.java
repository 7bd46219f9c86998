package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionSummaryInfo {
	private String jobType;
	private String hvType;

	/**
	 * The key that groups the statistics of one job type on one hypervisor type.
	 */
	public String generateKey() {
		return jobType + "_" + hvType;
	}
}
