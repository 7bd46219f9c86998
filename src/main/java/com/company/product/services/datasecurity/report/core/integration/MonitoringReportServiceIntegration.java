/*
 * Declares the operations for monitoring reports and their groups, with one implementation per
 * hypervisor type. The operations cover saving, reading, listing, renaming, moving and deleting
 * reports and groups; collecting and deleting report data; building line-chart data for a source
 * vid over a date range; mailing a created report; and checking whether an item is a report.
 * MonitoringReportEventHandlingService looks up the implementation for an event's hypervisor type
 * and calls collectData, sendMailCreatedReport or deleteReportData on it. Every method declares
 * the checked MonitoringReportServiceIntegrationException.
 */
package com.company.product.services.datasecurity.report.core.integration;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.report.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportsResponse;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface MonitoringReportServiceIntegration {

	void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException;

	/**
	 * save is the only method that also declares MonitoringReportServiceException, so its callers
	 * must handle two checked exception types.
	 */
	void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException, MonitoringReportServiceException;

	/**
	 * Report ids are passed here as Strings, while collectData, sendMailCreatedReport and
	 * deleteReportData take Long ids, so a caller holding the entity's Long id must convert it.
	 */
	MonitoringReportDto getMonitoringReport(String reportId) throws MonitoringReportServiceIntegrationException ;

	void deleteMonitoringReports(String[] reportIds) throws MonitoringReportServiceIntegrationException ;

	MonitoringReportsResponse listMonitoringReports(
			MonitoringReportRequest monitoringReportListRequest) throws MonitoringReportServiceIntegrationException ;

	void moveToGroup(MonitoringReportMoveToGroupRequest monitoringReportMoveToGroupRequest) throws MonitoringReportServiceIntegrationException;

	void deleteGroup(MonitoringReportDeleteGroupRequest monitoringReportDeleteGroupRequest) throws MonitoringReportServiceIntegrationException ;

	MonitoringReportGroupDto getGroup(String groupId) throws MonitoringReportServiceIntegrationException ;

	void rename(MonitoringReportRenameRequest monitoringReportRenameRequest) throws MonitoringReportServiceIntegrationException ;

	MonitoringReportSummaryDto getReportSummary(String reportId) throws MonitoringReportServiceIntegrationException;

	MonitoringReportSettingDto getReportSetting(String reportId, DateTimeZone userDateTimeZone) throws MonitoringReportServiceIntegrationException ;

	/**
	 * The saved-event handler calls this for the event's report id before sendMailCreatedReport
	 * for the same id.
	 */
	void collectData(Long reportId) throws MonitoringReportServiceIntegrationException ;

	CreateReportResponse createReport(CreateMonitoringReportRequest createReportRequest) throws MonitoringReportServiceIntegrationException ;

	MonitoringLineChartResponse getMonitoringLineChartDto(String sourceVid, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException ;

	MonitoringLineChartResponse getMonitoringLineChartDto(String sourceVid, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int pointCount) throws MonitoringReportServiceIntegrationException ;

	/**
	 * Takes the same five filter arguments as the first getMonitoringLineChartDto overload and
	 * returns a primitive int, while getMonitoringReportCount returns a boxed Integer.
	 */
	int getMonitoringCollectedDataCount(String sourceVid, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException ;

	/**
	 * The deleted-event handler calls this with the Long id list carried by a
	 * MonitoringReportDeletedEvent.
	 */
	void deleteReportData(List<Long> idList) throws MonitoringReportServiceIntegrationException ;

	Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException ;

	/**
	 * The saved-event handler reaches this only after collectData returns without throwing,
	 * because both calls share one try block.
	 */
	void sendMailCreatedReport(Long reportId) throws MonitoringReportServiceIntegrationException ;

	List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest monitoringCheckExistedReportRequest) throws MonitoringReportServiceIntegrationException ;

	List<DateTime> collectValidDates(CollectValidDatesRequest collectValidDatesRequest) throws MonitoringReportServiceIntegrationException;

	boolean isReportItem(String itemId) throws MonitoringReportServiceIntegrationException ;

    /**
     * Takes a generic DataFilter and returns an untyped ListResult, unlike the report-specific
     * request and response types used by the other methods.
     */
    ListResult getRansomwareThreatDetail(DataFilter dataFilter) throws MonitoringReportServiceIntegrationException ;
}
