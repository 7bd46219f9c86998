/*
 * Holds datastore report items together with a separate total.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDatastoreDto;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class MonitoringReportDatastoreResponse {
	private List<MonitoringReportDatastoreDto> items;
	private int total;
	
	/**
	 * The list is stored as given, and nothing ties total to items.size().
	 */
	public MonitoringReportDatastoreResponse(List<MonitoringReportDatastoreDto> items, int total) {
		this.items = items;
		this.total = total;
	}
}
