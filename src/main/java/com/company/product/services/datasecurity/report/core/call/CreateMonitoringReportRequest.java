/*
 * Carries the inputs for exporting a report: the report vid, the client time zone, the output
 * format and the monitoring type. It also holds up to three date filters, each paired with its own
 * from and to DateTime. Lombok generates the getters and public setters, and
 * @Accessors(chain=true) makes each setter return this.
 */
package com.company.product.services.datasecurity.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter(AccessLevel.PUBLIC)
@Accessors(chain=true)
public class CreateMonitoringReportRequest {
	private String reportVid;
	private DateTimeZone clientZone;
	private ReportingConstants.OUTPUT_TYPE outputType;
	private CommonConstants.MONITORING_TYPE hvType;

	/**
	 * Each numbered filter goes with the from and to dates that carry the same number.
	 */
	private VmwareMntConstants.MONITORING_DATE_FILTER filter1;
	private DateTime fromDate1;
	private DateTime toDate1;
	private VmwareMntConstants.MONITORING_DATE_FILTER filter2;
	private DateTime fromDate2;
	private DateTime toDate2;
	private VmwareMntConstants.MONITORING_DATE_FILTER filter3;
	private DateTime fromDate3;
	private DateTime toDate3;
}
