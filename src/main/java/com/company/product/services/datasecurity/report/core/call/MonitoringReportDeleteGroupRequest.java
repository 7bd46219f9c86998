/*
 * Identifies a group by vid and monitoring type, plus a Boolean delete flag.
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
public class MonitoringReportDeleteGroupRequest {
	private CommonConstants.MONITORING_TYPE hvType;
	private String vid;
	/**
	 * The wrapper type means this flag can also be null, not just true or false.
	 */
	private Boolean isDeleteReport;
}
