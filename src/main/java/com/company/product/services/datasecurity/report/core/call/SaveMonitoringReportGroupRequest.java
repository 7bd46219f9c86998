/*
 * Group save request with vid, name and monitoring type; it inherits the base fields and behaviour
 * of AsyncSupportedRequest.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class SaveMonitoringReportGroupRequest extends AsyncSupportedRequest {
	private String vid;
	private String name;
	private CommonConstants.MONITORING_TYPE hvType;
}
