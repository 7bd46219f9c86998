/*
 * Holds vCenter server report items together with a separate total.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class MonitoringReportVCenterServerResponse {
	private List<MonitoringReportVCenterServerDto> items;
	private int total;
	
	/**
	 * The list reference is stored directly, and total is kept apart from items.size().
	 */
	public MonitoringReportVCenterServerResponse(List<MonitoringReportVCenterServerDto> items, int total) {
		this.items = items;
		this.total = total;
	}
}
