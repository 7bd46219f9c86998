/*
 * Fluent parameter holder naming an item by vid, a monitoring type, a fromDate/toDate range and
 * the counter to inspect. Each setter returns this so that a request can be built in one chained
 * expression. The dates are raw Long values with no unit fixed here.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.constants.CommonConstants;

public class CollectValidDatesRequest {
	private String vid;
	private CommonConstants.MONITORING_TYPE hvType;
	private Long fromDate;
	private Long toDate;
	private COUNTER_TYPE counterType;

	/**
	 * Selects which averaged metric the request concerns, covering CPU, memory, disk and CPU in
	 * MHz.
	 */
	public enum COUNTER_TYPE {
		CPU_USAGE_AVERAGE,
		MEMORY_USAGE_AVERAGE,
		DISK_USAGE_AVERAGE,
		CPU_USAGEMHZ_AVERAGE,
	}

	public String getVid() {
		return vid;
	}

	public CollectValidDatesRequest setVid(String vid) {
		this.vid = vid;
		return this;
	}

	public CommonConstants.MONITORING_TYPE getHvType() {
		return hvType;
	}

	public CollectValidDatesRequest setHvType(CommonConstants.MONITORING_TYPE hvType) {
		this.hvType = hvType;
		return this;
	}

	public Long getFromDate() {
		return fromDate;
	}

	public CollectValidDatesRequest setFromDate(Long fromDate) {
		this.fromDate = fromDate;
		return this;
	}

	public Long getToDate() {
		return toDate;
	}

	public CollectValidDatesRequest setToDate(Long toDate) {
		this.toDate = toDate;
		return this;
	}

	public COUNTER_TYPE getCounterType() {
		return counterType;
	}

	public CollectValidDatesRequest setCounterType(COUNTER_TYPE counterType) {
		this.counterType = counterType;
		return this;
	}
}
