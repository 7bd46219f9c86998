/*
 * Exposes monitoring report operations as remote API methods: report groups, report saving,
 * listing, renaming and deletion, report file generation, line chart data and valid date-picker
 * days. Each method is guarded by a Spring Security permission, checks its required inputs, copies
 * the API DTO into a core request object and turns API enum values into core enums through
 * DtoHelperService.convertTo. It then hands the request to MonitoringReportService and rethrows
 * any failure as a management exception. The class holds no state of its own beyond the two
 * injected services. The only multi-step flow is createReport, which generates files, picks one,
 * removes the HTML copy and returns a file that deletes itself.
 */
package com.company.product.services.datasecurity.report.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.datasecurity.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.datasecurity.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.datasecurity.monitoring.MonitoringManagementException;
import com.company.product.api.services.datasecurity.monitoring.dto.CollectChartDataRequestDto;
import com.company.product.api.services.datasecurity.report.MonitoringReportManagement;
import com.company.product.api.services.datasecurity.report.MonitoringReportManagementException;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.monitoring.core.call.CollectReportChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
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
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MonitoringReportManagement.class)
public class MonitoringReportFacade implements MonitoringReportManagement {

    /**
     * Backing service for every public operation; the facade only shapes requests and responses
     * around it.
     */
    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Selected by bean name "SettingsService"; read only by collectDatePickerValidDates to check
     * whether the monitoring service is switched off.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    public void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException {
        // This check sits outside the try, so anything it throws reaches the caller as is rather
        // than wrapped in MonitoringReportManagementException.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            // The API hvType is converted to the core CommonConstants.MONITORING_TYPE; the same
            // conversion is repeated in nearly every method below.
            SaveMonitoringReportGroupRequest request = new SaveMonitoringReportGroupRequest()
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, dto.getHvType()))
                    .setVid(dto.getVid()).setName(dto.getName());
            // The request is flagged async before it is handed to the service; the other request
            // types built here are not given this flag.
            request.setAsync(true);
            monitoringReportService.saveGroup(request);
        } catch (Exception e) {
            // Every failure in the try block, checked or unchecked, is surfaced to remote callers
            // as a single exception type with the original as its cause.
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    public void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException {
        // requestDto is dereferenced here before the try, so a null requestDto surfaces as a
        // NullPointerException without the MonitoringReportManagementException wrapper.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"groupVid"});
        try {
            // getIsDeleteReport is passed through unchanged, so whether a group's reports are
            // removed along with it is decided by the service from this flag.
            MonitoringReportDeleteGroupRequest request = new MonitoringReportDeleteGroupRequest()
                    .setVid(requestDto.getVid())
                    .setIsDeleteReport(requestDto.getIsDeleteReport())
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType()));

            monitoringReportService.deleteGroup(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public MonitoringReportGroupDto getGroup(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        try {
            // Unlike saveGroup, this check is inside the try, so its failure comes back wrapped in
            // MonitoringReportManagementException.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"groupVid"});
            return monitoringReportService.getGroup(vid, DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Two guards apply: the permission check and a SpEL expression that calls canSave on the
     * MonitoringReportSecurityCheckService bean with this dto; the method body runs only if both
     * pass.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    @PreAuthorize("@MonitoringReportSecurityCheckService.canSave(#dto)")
    public void save(MonitoringReportDto dto) throws MonitoringReportManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            // Copies every report field into the core request; the report type and date type are
            // converted to MonitoringReport enums, while objects, containers, excluded vids, mail
            // settings, dates and schedule pass through unchanged.
            SaveMonitoringReportRequest request = new SaveMonitoringReportRequest()
                    .setVid(dto.getVid())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, dto.getHvType()))
                    .setType(DtoHelperService.<MonitoringReport.REPORT_TYPE>convertTo(MonitoringReport.REPORT_TYPE.class, dto.getType()))
                    .setObjects(dto.getObjects())
                    .setContainers(dto.getContainers())
                    .setExcludedVid(dto.getExcludedVid())
                    .setIsSentMail(dto.getIsSentMail())
                    .setEmailAddress(dto.getEmailAddress())
                    .setGroupId(dto.getGroupId())
                    .setDateType(DtoHelperService.<MonitoringReport.REPORT_DATE_TYPE>convertTo(MonitoringReport.REPORT_DATE_TYPE.class, dto.getDateType()))
                    .setFromDate(dto.getFromDate())
                    .setToDate(dto.getToDate())
                    .setSchedule(dto.getSchedule());

            monitoringReportService.save(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    public void delete(String[] vids, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        try {
            // The vids array and converted hvType go straight to the service; there is no null or
            // empty check on vids here, so such input is handled by the service.
            monitoringReportService.
                    deleteMonitoringReports(vids, DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public MonitoringReportDto get(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        try {
            // Both vid and hvType are required here, while getGroup checks only vid.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
            ValidationUtils.assertNotNull(hvType, "common.error.empty.value", new Object[]{"hvType"});
            return monitoringReportService.
                    getMonitoringReport(vid, DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException {
        try {
            // Although the core request takes a list of monitoring types, the API exposes one, so
            // it is wrapped in a single-element list; if the converted value is null the list
            // still holds one null entry.
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(Collections.<CommonConstants.MONITORING_TYPE>singletonList(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo
                            (CommonConstants.MONITORING_TYPE.class, requestDto.getHvType()))
                    );
            MonitoringReportsResponse response = monitoringReportService.listMonitoringReports(request);
            // Items and the total count are copied from the service response; whether the total is
            // filled in depends on the loadTotalCount flag passed to the service.
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    public void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException {
        // As in deleteGroup, requestDto is dereferenced outside the try, so a null argument is not
        // wrapped.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"reportVid"});
        try {
            MonitoringReportMoveToGroupRequest request = new MonitoringReportMoveToGroupRequest()
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType()))
                    .setVid(requestDto.getVid())
                    .setGroupVid(requestDto.getGroupVid());

            // A groupVid that is null is passed through as is; its meaning is left to the service.
            monitoringReportService.moveToGroup(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_DATA_SECURITY_REPORT")
    public void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException {
        // All three inputs are checked before the try; the checks run in the order vid, hvType,
        // name, so the first missing one is the one reported.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(requestDto.getHvType(), "common.error.empty.value", new Object[]{"hvType"});
        ValidationUtils.assertNotNull(requestDto.getName(), "common.error.empty.value", new Object[]{"reportName"});
        try {
            MonitoringReportRenameRequest request = new MonitoringReportRenameRequest()
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType()))
                    .setVid(requestDto.getVid())
                    .setName(requestDto.getName());

            monitoringReportService.rename(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        // Inputs are validated outside the try, so validation failures reach the caller unwrapped
        // while service failures are wrapped.
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", new Object[]{"hvType"});
        try {
            return monitoringReportService.
                    getReportSummary(vid, DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", new Object[]{"hvType"});
        try {
            return monitoringReportService.
                    getReportSetting(vid, DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Returns a File that is in fact a FileResponse; the annotation also allows the master tenant
     * to call this method, unlike the other operations here.
     */
    @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException {
        try {

            // A missing export type defaults to PDF; otherwise the API enum is matched to
            // OUTPUT_TYPE by constant name, e.g. an export type named PDF resolves to
            // OUTPUT_TYPE.PDF, and EnumUtils.getEnum yields null when no constant has that name.
            final ReportingConstants.OUTPUT_TYPE outputType = (requestDto.getExportType() == null) ? ReportingConstants.OUTPUT_TYPE.PDF :
                    EnumUtils.getEnum(ReportingConstants.OUTPUT_TYPE.class, requestDto.getExportType().name());
            // The client's offset from UTC becomes a DateTimeZone so that dates in the generated
            // report can be shown in the caller's zone.
            DateTimeZone clientZone = DatetimeUtils.generateDateTimeZone(requestDto.getClientTimeOffsetToUtc());
            // Up to three date ranges, each a filter with its own from and to dates, are copied
            // into the request; filters are converted to MONITORING_DATE_FILTER and dates pass
            // through unchanged.
            CreateMonitoringReportRequest request = new CreateMonitoringReportRequest()
                    .setReportVid(requestDto.getVid())
                    .setClientZone(clientZone)
                    .setOutputType(outputType)
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType()))
                    .setFilter1(DtoHelperService.<VmwareMntConstants.MONITORING_DATE_FILTER>convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter1()))
                    .setFromDate1(requestDto.getFromDate1())
                    .setToDate1(requestDto.getToDate1())
                    .setFilter2(DtoHelperService.<VmwareMntConstants.MONITORING_DATE_FILTER>convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter2()))
                    .setFromDate2(requestDto.getFromDate2())
                    .setToDate2(requestDto.getToDate2())
                    .setFilter3(DtoHelperService.<VmwareMntConstants.MONITORING_DATE_FILTER>convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter3()))
                    .setFromDate3(requestDto.getFromDate3())
                    .setToDate3(requestDto.getToDate3());

            // The service may produce several files for one report; getTargetFiles maps each
            // output type to its file.
            CreateReportResponse response = monitoringReportService.createReport(request);
            final GeneratedReport report = response.getReport();
            // Only the file for the requested output type is returned; any other generated files
            // stay where the service wrote them, except the HTML file removed next.
            final File outputFile = report.getTargetFiles().get(outputType);

            // The HTML copy is deleted before the response is built, so it does not stay on disk
            // after the call.
            deleteHtmlFile(report);

            // The anonymous FileResponse ties clean-up to the end of the transfer: the remoting
            // layer calls complete once sending is done.
            return new FileResponse(outputFile) {
                @Override
                public void complete(boolean success, boolean wasDeleted) {
                    // If the file was already removed elsewhere, deletion is skipped; otherwise it
                    // is deleted whether the transfer succeeded or not.
                    if (!wasDeleted) {
                        FileUtils.deleteQuietly(outputFile);
                    }
                }
            };

        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * FileUtils.deleteQuietly accepts null and swallows I/O errors, so a report with no HTML
     * output or a failed delete does not break report creation.
     */
    private void deleteHtmlFile(GeneratedReport report) {
        File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
        FileUtils.deleteQuietly(file);

    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringReportManagementException {
        try {
            // The API request is converted first, then the chart response is copied field by field
            // into the DTO: two value series, their timestamps, and a flag marking too little data
            // to draw a chart.
            MonitoringLineChartResponse response = monitoringReportService.getLineChartData(convertToCollectChartDataRequest(request));
            return new MonitoringLineChartDto()
                    .setValues(response.getValues())
                    .setValue1s(response.getValue1s())
                    .setDateTimes(response.getDateTimes())
                    .setNotEnoughData(response.isNotEnoughData());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public List<MonitoringReportDto> getExist(String[] sourceVids, ApiConstants.MONITORING_TYPE hvType) throws MonitoringReportManagementException {
        try {
            // Source vids are passed unchanged; the service returns the reports that already exist
            // for them, and an empty or null array is left for it to handle.
            MonitoringCheckExistedReportRequest request = new MonitoringCheckExistedReportRequest()
                    .setSourceVids(sourceVids)
                    .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, hvType));
            return monitoringReportService.getExistReports(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Converts counter type, date filter and hvType to core enums; vid and the custom from and to
     * dates are copied as is and only matter when the filter calls for them.
     */
    private CollectReportChartDataRequest convertToCollectChartDataRequest(CollectChartDataRequestDto request) {
        return new CollectReportChartDataRequest()
                .setVid(request.getVid())
                .setCounterType(DtoHelperService.<MonitoringCollectedData.COUNTER_TYPE>convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()))
                .setFilter(DtoHelperService.<VmwareMntConstants.MONITORING_DATE_FILTER>convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, request.getFilter()))
                .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, request.getHvType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

    /**
     * Uses VIEW permission rather than ACCESS, requires the security analytics license property to
     * be enabled, and throws MonitoringManagementException instead of the report exception used
     * elsewhere.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_REPORT")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    public List<DateTime> collectDatePickerValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException {
        try {
            // When the setting system.monitoring.service.disable is true, the method returns an
            // empty list at once, before the date checks, so null dates are accepted in that case;
            // a missing setting counts as false.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return Collections.emptyList();
            }
            // Both ends of the range must be present; the checks are inside the try, so their
            // failures come back wrapped in MonitoringManagementException.
            ValidationUtils.assertNotNull(requestDto.getFromDate(), "common.error.empty.value", new Object[]{"startDate"});
            ValidationUtils.assertNotNull(requestDto.getToDate(), "common.error.empty.value", new Object[]{"finishDate"});
            return monitoringReportService.collectDatePickerValidDates(convertToCollectValidDatesRequest(requestDto));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    /**
     * The counter type is converted to the COUNTER_TYPE nested in CollectValidDatesRequest, not
     * the one in MonitoringCollectedData used for chart data.
     */
    private CollectValidDatesRequest convertToCollectValidDatesRequest(CollectValidDatesRequestDto request) {
        return new CollectValidDatesRequest()
                .setVid(request.getVid())
                .setHvType(DtoHelperService.<CommonConstants.MONITORING_TYPE>convertTo(CommonConstants.MONITORING_TYPE.class, request.getHvType()))
                .setCounterType(DtoHelperService.<CollectValidDatesRequest.COUNTER_TYPE>convertTo(CollectValidDatesRequest.COUNTER_TYPE.class, request.getCounterType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

}
