/*
 * Stores monitoring report groups and reports through a generic persistence resolver and turns
 * stored reports into API DTOs. Lookups resolve a report or group by its vid string, then load
 * child rows (containers, objects, excluded vids, schedule properties) by attribute using the
 * report's numeric id as "reportId". Deletes run in a fixed order: scheduled jobs first, then
 * child rows and ransomware result rows, then the reports themselves, and finally report-deleted
 * events. Subclasses supply only the report source names, and many interface operations throw
 * UnsupportedOperationException here. Each implemented public operation wraps any Throwable in
 * MonitoringReportServiceIntegrationException.
 */
package com.company.product.services.datasecurity.report.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportScheduleDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.filter.MonitoringReportFilter;
import com.company.product.services.datasecurity.report.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportsResponse;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.datasecurity.report.core.events.MonitoringReportDeletedEvent;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportContainer;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportExcludedVid;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportGroup;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportDetail;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportSummary;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractMonitoringReportServiceIntegration implements MonitoringReportServiceIntegration {
    /**
     * Resolver used for every entity read, save and removal in this class, and for the write
     * blocks that wrap group creation and editing.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by listMonitoringReports for criteria-based listing with a total count.
     */
    @Autowired
    private MonitoringReportDao monitoringReportDao;
    /**
     * Removes the scheduled job of each deleted report, addressed by the key that
     * createRegularUuid builds.
     */
    @Autowired
    private ScheduleService scheduleService;
    /**
     * Monitoring alerter that deleteMonitoringReports uses to emit MonitoringReportDeletedEvent,
     * once per monitoring type present in the deleted batch.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * A null vid creates a group and a non-null vid renames the existing one. An empty name makes
     * the call return without any change.
     */
    @Override
    public void saveGroup(final SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {

            // Taken once so that a new group gets identical added and updated timestamps.
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();

            // An empty name is a silent no-op. A null name fails here, and the catch below wraps
            // that failure.
            if (request.getName().isEmpty()) return;

            if (request.getVid() == null) {
                addNewGroup(request, dateTime);
            } else {
                editGroup(request, dateTime);
            }

        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Runs inside gr.write so the group is built and saved within the resolver's write block; the
     * single date fills both added and updated.
     */
    private void addNewGroup(SaveMonitoringReportGroupRequest request, DateTime date) throws Exception {
        gr.write(() -> {
            MonitoringReportGroup group = new MonitoringReportGroup()
                    .setName(request.getName())
                    .setAdded(date)
                    .setUpdated(date);

            gr.save(group);
        });
    }

    /**
     * A vid that resolves to nothing leaves storage untouched and raises no error; the added
     * timestamp is kept and only the name and updated time change.
     */
    private void editGroup(SaveMonitoringReportGroupRequest request, DateTime date) throws Exception {
        gr.write(() -> {
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getVid());
            if (group != null) {
                group
                        .setName(request.getName())
                        .setUpdated(date);

                gr.save(group);
            }
        });
    }

    /**
     * Returns null when the vid resolves to no report. Otherwise it fills the DTO from the
     * report's own fields and then adds its children, which are looked up by the numeric id but
     * reported under the caller's vid.
     */
    @Override
    public MonitoringReportDto getMonitoringReport(final String vid) throws MonitoringReportServiceIntegrationException {
        try {

            MonitoringReport mr = (MonitoringReport) InventoryUtils.get(gr, vid);
            if (mr == null) return null;

            // A RANSOMWARE_SUMMARY type maps to the RANSOMWARE hypervisor type; every other report
            // type maps to VMWARE.
            boolean isRansomware = mr.getType().equals(MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY);
            MonitoringReportDto dto = new MonitoringReportDto()
                    .setVid(vid)
                    .setName(mr.getName())
                    .setDescription(mr.getDescription())
                    .setHvType(isRansomware ? ApiConstants.MONITORING_TYPE.RANSOMWARE : ApiConstants.MONITORING_TYPE.VMWARE)
                    .setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, mr.getType()))
                    .setEmailAddress(mr.getEmailAddress())
                    .setGroupId(mr.getGroupId())
                    .setFromDate(mr.getFromDate())
                    .setToDate(mr.getToDate())
                    .setAdded(mr.getAdded())
                    .setUpdated(mr.getUpdated())
                    .setIsSentMail(mr.getIsSentMail())
                    .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, mr.getDateType()));

            // Containers are sorted by position in ascending order, so stored positions 3, 1, 2
            // come out as 1, 2, 3 in the DTO array.
            List<MonitoringReportContainer> containers = (List) gr.getMultipleByAttribute(MonitoringReportContainer.class, null, new Object[]{"reportId", mr.getId()}).stream()
                    .sorted(Comparator.comparing(MonitoringReportContainer::getPosition)).collect(Collectors.toList());
            dto.setContainers(toReportContainerDtoArray(vid, containers));

            // Objects get the same position ordering as the containers above.
            List<MonitoringReportObject> objects = (List) gr.getMultipleByAttribute(MonitoringReportObject.class, null, new Object[]{"reportId", mr.getId()}).stream()
                    .sorted(Comparator.comparing(MonitoringReportObject::getPosition)).collect(Collectors.toList());
            dto.setObjects(toReportObjectDtoArray(vid, objects));

            // Only the excluded vid strings are kept, in the order the resolver returns them.
            List<MonitoringReportExcludedVid> alertExcludedVids = gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, new Object[]{"reportId", mr.getId()});
            dto.setExcludedVid(alertExcludedVids.stream().map(MonitoringReportExcludedVid::getExcludedVid).toArray(String[]::new));

            // At most one schedule row is expected per report; with none, the DTO's schedule stays
            // unset.
            MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, new Object[]{"reportId", mr.getId()});
            if (schedule != null)
                dto.setSchedule(convertToScheduleDto(schedule));

            return dto;

        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Keeps the input order, so the array follows the position sort done by the caller, and an
     * empty list gives an empty array. The parent container source vid is null for an object that
     * has no source parent.
     */
    private MonitoringReportObjectDto[] toReportObjectDtoArray(String reportVid, List<MonitoringReportObject> objects) {
        List<MonitoringReportObjectDto> list = new ArrayList<>();
        MonitoringReportObjectDto dto = null;
        for (MonitoringReportObject object : objects) {
            dto = new MonitoringReportObjectDto()
                    .setVid(InventoryTypeService.toVid(object))
                    .setReportVid(reportVid)
                    .setSourceVid(object.getSourceVid())
                    .setPosition(object.getPosition())
                    .setAdded(object.getAdded())
                    .setParentContainerSourceVid(object.getSourceParent() != null ? object.getSourceParent().getSourceVid() : null);
            list.add(dto);
        }
        return list.toArray(new MonitoringReportObjectDto[list.size()]);
    }

    /**
     * Copies each schedule field as it is and converts only the schedule type enum into its API
     * counterpart.
     */
    private MonitoringReportScheduleDto convertToScheduleDto(MonitoringReportScheduleProperties schedule) {
        MonitoringReportScheduleDto dto = new MonitoringReportScheduleDto();
        dto.setEnabled(schedule.getEnabled())
                .setType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, schedule.getType()))
                .setEvery(schedule.getEvery())
                .setStartTime(schedule.getStartTime())
                .setEndTime(schedule.getEndTime())
                .setTimezone(schedule.getTimezone())
                .setTimezoneOffsetMs(schedule.getTimezoneOffsetMs())
                .setOn(schedule.getOn());

        return dto;
    }

    /**
     * Mirrors toReportObjectDtoArray for containers, additionally carrying the monitored flag;
     * order is preserved and each DTO vid is derived from its entity.
     */
    private MonitoringReportContainerDto[] toReportContainerDtoArray(String reportVid, List<MonitoringReportContainer> containers) {
        List<MonitoringReportContainerDto> list = new ArrayList<>();
        MonitoringReportContainerDto dto = null;
        for (MonitoringReportContainer container : containers) {
            dto = new MonitoringReportContainerDto()
                    .setVid(InventoryTypeService.toVid(container))
                    .setReportVid(reportVid)
                    .setSourceVid(container.getSourceVid())
                    .setPosition(container.getPosition())
                    .setIsMonitored(container.getMonitored())
                    .setAdded(container.getAdded());
            list.add(dto);
        }
        return list.toArray(new MonitoringReportContainerDto[list.size()]);
    }

    /**
     * Left to subclasses: this base throws UnsupportedOperationException directly, outside any try
     * block, so it is not wrapped in the integration exception.
     */
    @Override
    public MonitoringReportSummaryDto getReportSummary(final String vid) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(final String vid, final DateTime fromDate, final DateTime toDate, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(final String vid, final DateTime fromDate, final DateTime toDate, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType, final int aggregateNumber) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void collectData(final Long reportId) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CreateReportResponse createReport(final CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    /**
     * The request filter becomes MonitoringReportFilter criteria, and the DAO returns both the
     * matching list and a total count. The count is narrowed to int for the response.
     */
    @Override
    public MonitoringReportsResponse listMonitoringReports(final MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {

            Filter filter = FilterUtils.convertCriteria(MonitoringReportFilter.class, request.getFilter());
            ListResult lResult = monitoringReportDao.getMonitoringReportsByCriteria(filter);

            return new MonitoringReportsResponse(lResult.getList(), lResult.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringCollectedDataCount(final String vid, final DateTime fromDate, final DateTime toDate, final MonitoringCollectedData.DATA_POINT_TYPE dataPointType, final MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null group vid removes the report from its group. A group vid that resolves to nothing
     * keeps the current group id, and the report is still saved.
     */
    @Override
    public void moveToGroup(final MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report vid must resolve to a report; otherwise the setter calls below fail and
            // that failure is wrapped by the catch.
            MonitoringReport monitoringReport = (MonitoringReport) InventoryUtils.get(gr, request.getVid());

            if (request.getGroupVid() != null) {
                MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getGroupVid());

                if (group != null)
                    monitoringReport.setGroupId(group.getId());
            } else
                monitoringReport.setGroupId(null);

            gr.save(monitoringReport);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Removes the group in both branches. With isDeleteReport set, its reports go through the full
     * cascading delete; otherwise they are detached by clearing groupId. A vid that resolves to no
     * group does nothing.
     */
    @Override
    public void deleteGroup(final MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getVid());

            if (group != null) {
                List<MonitoringReport> reports = gr.getMultipleByAttribute(MonitoringReport.class, null, new Object[]{"groupId", group.getId()});

                if (!reports.isEmpty()) {
                    if (request.getIsDeleteReport()) {
                        // Reports are turned back into vids because deleteMonitoringReports takes
                        // vids, which also removes their schedules, child rows and result rows and
                        // raises events.
                        String[] reportVids = reports.stream().map(item -> InventoryTypeService.toVid(item)).toArray(String[]::new);
                        deleteMonitoringReports(reportVids);
                    } else {
                        for (MonitoringReport report : reports) {
                            report.setGroupId(null);
                        }
                        // The detached reports are saved together in one call, before the group
                        // itself is removed.
                        gr.save(reports);
                    }
                }
                gr.remove(new Identifiable[]{group});
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Ids for child-row removal come straight from the vids, while the ransomware subset comes
     * from the resolved reports. For example, three vids with one ransomware report give an idList
     * of 3 and a rswReportIdList of 1, so one RANSOMWARE event names that id and one VMWARE event
     * names the other two.
     */
    @Override
    public void deleteMonitoringReports(String[] vids) throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReport> mrs = InventoryUtils.get(gr, Arrays.asList(vids));
            List<Long> idList = Arrays.stream(vids).map(item -> InventoryTypeService.getIdFromVid(item)).collect(Collectors.toList());
            List<Long> rswReportIdList = mrs.stream()
                    .filter(mr -> mr.getType().equals(MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY))
                    .map(MonitoringReport::getId).collect(Collectors.toList());

            // Scheduled jobs are removed before any rows are deleted, so a failure in the
            // scheduler stops the delete with every row still in place.
            for (MonitoringReport mr : mrs) {
                MonitoringReportScheduleProperties scp = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, new Object[]{"reportId", mr.getId()});
                if (scp != null) {
                    try {
                        // The key has the form "REGULAR_" + report vid + "_" + schedule properties
                        // id; a schedule id of 42 gives "REGULAR_<vid>_42".
                        String sUuid = createRegularUuid(mr, scp.getId());
                        scheduleService.remove(sUuid);
                    } catch (Throwable t) {
                        // The outer catch wraps this exception again in
                        // MonitoringReportServiceIntegrationException.
                        throw new VmwareMonitoringReportServiceException(t);
                    }
                }
            }
            // Each child type is removed in one call that receives the whole id list, covering all
            // requested reports at once.
            gr.removeByAttribute(MonitoringReportObject.class, null, new Object[]{"reportId", idList});
            gr.removeByAttribute(MonitoringReportContainer.class, null, new Object[]{"reportId", idList});
            gr.removeByAttribute(MonitoringReportExcludedVid.class, null, new Object[]{"reportId", idList});
            gr.removeByAttribute(MonitoringReportScheduleProperties.class, null, new Object[]{"reportId", idList});


            // The ransomware summary and detail tables are touched only when the batch contains
            // ransomware reports, and the event names just those ids.
            if (!rswReportIdList.isEmpty()) {
                gr.removeByAttribute(RansomwareMonitoringReportSummary.class, null, new Object[]{"reportId", rswReportIdList});
                gr.removeByAttribute(RansomwareMonitoringReportDetail.class, null, new Object[]{"reportId", rswReportIdList});

                alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportDeletedEvent(rswReportIdList, CommonConstants.MONITORING_TYPE.RANSOMWARE));
            }

            // The reports themselves are removed only after all rows that reference their ids are
            // gone.
            gr.remove(mrs);

            // A size difference means the batch holds ids beyond the ransomware ones, so the
            // remaining reports get their own VMWARE deletion event.
            if (idList.size() != rswReportIdList.size()) {
                List<Long> vmReportIdList = mrs.stream()
                        .filter(mr -> !mr.getType().equals(MonitoringReport.REPORT_TYPE.RANSOMWARE_SUMMARY))
                        .map(MonitoringReport::getId).collect(Collectors.toList());

                alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportDeletedEvent(vmReportIdList, CommonConstants.MONITORING_TYPE.VMWARE));
            }

        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Builds the key passed to scheduleService.remove from the report vid and the id of its
     * schedule properties row.
     */
    private String createRegularUuid(MonitoringReport mr, Long scheduleId) {
        return "REGULAR_" + InventoryTypeService.toVid(mr) + "_" + scheduleId;
    }

    /**
     * A vid that resolves to nothing is a silent no-op. Unlike the group methods, the updated time
     * here comes from new DateTime() rather than DatetimeUtils.
     */
    @Override
    public void rename(final MonitoringReportRenameRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, request.getVid());
            if (report != null) {
                report.setName(request.getName()).setUpdated(new DateTime());

                gr.save(report);
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }

    }

    @Override
    public void deleteReportData(final List<Long> idList) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for an unknown vid. The reportTimeFormat stays empty when clientZone is null,
     * and otherwise holds a localized title for the preset ranges or the formatted from/to range.
     */
    @Override
    public MonitoringReportSettingDto getReportSetting(final String vid, final DateTimeZone clientZone) throws MonitoringReportServiceIntegrationException {
        try {

            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, vid);

            if (report == null)
                return null;

            String dateRangeFormat = "";
            if (clientZone != null) {
                if (MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS.equals(report.getDateType())) {
                    dateRangeFormat = Lang.get("monitoring.report.time.last7.title", new Object[0]);
                } else if (MonitoringReport.REPORT_DATE_TYPE.LAST_30_DAYS.equals(report.getDateType())) {
                    dateRangeFormat = Lang.get("monitoring.report.time.last30.title", new Object[0]);
                } else {
                    // For any date type other than the two presets, both fromDate and toDate must
                    // be set. Each is shifted into the client zone and formatted in the locale's
                    // long date format, then joined as "<from> - <to>".
                    dateRangeFormat = RenderingUtils.prettyDate(report.getFromDate().withZone(clientZone), LocaleUtils.getLongDateFormat()) + " - "
                            + RenderingUtils.prettyDate(report.getToDate().withZone(clientZone), LocaleUtils.getLongDateFormat());
                }
            }

            // Source names come from the subclass hook. The raw from and to dates are returned
            // alongside the formatted text.
            return new MonitoringReportSettingDto()
                    .setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, report.getType()))
                    .setDescription(report.getDescription())
                    .setSourceNames(getReportSourceNames(report))
                    .setAdded(report.getAdded())
                    .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, report.getDateType()))
                    .setFromDate(report.getFromDate())
                    .setToDate(report.getToDate())
                    .setReportTimeFormat(dateRangeFormat);

        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Subclass hook that supplies the display names of a report's sources for getReportSetting.
     */
    protected abstract List<String> getReportSourceNames(MonitoringReport report);

    @Override
    public void sendMailCreatedReport(final Long reportId) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<MonitoringReportDto> getExistReports(final MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DateTime> collectValidDates(final CollectValidDatesRequest request) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReportItem(final String vid) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Counts every stored MonitoringReport, whatever its type or group.
     */
    @Override
    public Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException {
        try {

            return gr.getInstanceCount(MonitoringReport.class);

        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Also left to subclasses and unwrapped, like the other UnsupportedOperationException methods
     * above.
     */
    @Override
    public ListResult getRansomwareThreatDetail(DataFilter filter) throws MonitoringReportServiceIntegrationException {
        throw new UnsupportedOperationException();
    }
}
