/*
 * Query parameters for listing reports: a DataFilter, flags and a report vid.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class MonitoringReportRequest {
	private DataFilter filter;
	/**
	 * Both primitive flags default to false when they are left unset.
	 */
	private boolean loadTotalCount;
	private boolean isSearchByFilter;
	/**
	 * This is a list, so one request can cover several monitoring types.
	 */
	private List<CommonConstants.MONITORING_TYPE> hvType;
	private String reportVid;
}
