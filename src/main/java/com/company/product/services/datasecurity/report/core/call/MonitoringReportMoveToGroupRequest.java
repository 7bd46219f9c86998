/*
 * Names the item to move by vid, the target group by groupVid, and the monitoring type.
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
public class MonitoringReportMoveToGroupRequest {
	private CommonConstants.MONITORING_TYPE hvType;
	private String vid;
	private String groupVid;
}
