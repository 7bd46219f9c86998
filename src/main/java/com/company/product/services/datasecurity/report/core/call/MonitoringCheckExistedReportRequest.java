/*
 * Input for getExistReports, which reads only sourceVids and requires that array to be non-null.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.constants.CommonConstants;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class MonitoringCheckExistedReportRequest {
	private String[] sourceVids;
	private CommonConstants.MONITORING_TYPE hvType;
}
