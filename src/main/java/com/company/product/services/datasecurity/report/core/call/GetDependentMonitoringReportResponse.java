/*
 * Pairs the vids with the MonitoringReport objects that block an operation. Lombok's @Data
 * supplies accessors, and the setters are chained.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.services.datasecurity.report.core.model.MonitoringReport;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain=true)
public class GetDependentMonitoringReportResponse {
	private List<String> blockingVidList;
	private List<MonitoringReport> blockingMonitoringReports;
	
	/**
	 * Nulls become immutable empty lists, so a freshly constructed response never holds null. A
	 * later setter call can still store null.
	 */
	public GetDependentMonitoringReportResponse(List<String> blockingVidList, List<MonitoringReport> blockingMonitoringReports) {
		this.blockingVidList = blockingVidList == null ? Collections.emptyList() : blockingVidList;
		this.blockingMonitoringReports = blockingMonitoringReports == null ? Collections.emptyList() : blockingMonitoringReports;
	}
}
