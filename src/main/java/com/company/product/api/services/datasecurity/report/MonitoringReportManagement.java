package com.company.product.api.services.datasecurity.report;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.datasecurity.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.datasecurity.monitoring.MonitoringManagementException;
import com.company.product.api.services.datasecurity.monitoring.dto.CollectChartDataRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.ui.api.filter.ListResponse;
import org.joda.time.DateTime;

import java.io.File;
import java.util.List;

/**
 * Remote API of monitoring reports.
 */
public interface MonitoringReportManagement {

    void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException;

    void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException;

    MonitoringReportGroupDto getGroup(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    void save(MonitoringReportDto dto) throws MonitoringReportManagementException;

    void delete(String[] vids, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    MonitoringReportDto get(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException;

    void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException;

    void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException;

    MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException;

    MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringReportManagementException;

    List<MonitoringReportDto> getExist(String[] sourceVids, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException;

    List<DateTime> collectDatePickerValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException;
}
