/*
 * Creates, edits and exports ransomware monitoring reports, keeping a stored snapshot of scan
 * results for each report. saveRansomwareReport sends a request without a vid to saveNewReport and
 * one with a vid to editReport. Both write the report row, its containers, objects and excluded
 * vids, then call captureRansomwareReportData, which pulls summary counts and detail rows from the
 * mining DAO for the report's objects and date range. An edit recaptures only when the date range
 * changed or items were added; when items were only removed, updateRansomwareReportData prunes
 * details and recounts the summary. Export reads that stored snapshot and renders it as PDF
 * through an HTML template or as CSV through a writer bean found in init, which must run before
 * any CSV export.
 */
package com.company.product.services.datasecurity.report.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.report.dto.HeaderInfoDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareSummaryDto;
import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareSummaryReportInfoDto;
import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareThreatDetailDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.datasecurity.report.core.filter.RansomwareMonitoringReportDetailFilter;
import com.company.product.services.datasecurity.report.core.integration.MonitoringReportServiceIntegrationException;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportContainer;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportExcludedVid;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportObject;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportDetail;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportSummary;
import com.company.product.services.datasecurity.report.mining.ReportRansomwareMiningDao;
import com.company.product.services.datasecurity.report.mining.dto.RansomwareMonitoringReportDetailDto;
import com.company.product.services.datasecurity.report.mining.dto.RansomwareMonitoringReportSummaryDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Spring singleton holding no per-request state; the only mutable field is the writer map filled
 * once at startup.
 */
@Service
public class RansomwareReportService {

    /**
     * Used for debug-mode timing logs, error logging and the report-saved events that editReport
     * and saveNewReport raise.
     */
    @Autowired @Qualifier("AlerterMonitoring")
    private Alerter alerter;
    
    /**
     * Generic persistence entry point for every read, save and remove of report entities in this
     * class.
     */
    @Autowired
    private GenericResolver gr;
    
    /**
     * Only used by captureRansomwareReportData, to read back the source vids of the objects
     * already saved for a report.
     */
    @Autowired
    private MonitoringReportDao monitoringReportDao;
    
    /**
     * Source of the captured data: threat-status counts and backup-table detail rows for a set of
     * source ids and a date range.
     */
    @Autowired
    private ReportRansomwareMiningDao reportRansomwareMiningDao;
    
    @Autowired
    private BrandingResolver brandingResolver;
    
    /**
     * Used directly for PDF export; CSV export instead goes through writerStrategyBeans.
     */
    @Autowired
    private PdfHtmlReportWriter writer;
    
    /**
     * Root context searched in init for every ReportWriter bean.
     */
    @Autowired 
    @Qualifier("rootContext")
    private ApplicationContext applicationContext;
    
    /**
     * Bean name to writer; stays null until init runs, and generateCvsReport iterates its values.
     */
    private Map<String, ReportWriter> writerStrategyBeans;

    /**
     * Template name handed to ReportPdfHtmlSourceDataDto for the PDF export.
     */
    private static final String TEMPLATE_RANSOMWARE_SUMMARY_REPORT = "monitoring-ransomware-summary";
    
    // Header icon position of the report
    private final static int ICON_FILE_REPORT = 0x2a;

    /**
     * Runs once after injection so CSV export can pick a writer without a lookup per request.
     */
    @PostConstruct
    public void init() throws Exception {
        // The two false flags ask Spring for singleton beans only and forbid eager initialisation
        // of lazy or factory-made beans during this lookup.
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    /**
     * Save a monitoring ransomware report
     * 
     * @param request
     * 
     * @throws MonitoringReportServiceException
     */
    public void saveRansomwareReport(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        // Taken before the try so both the success and the failure branch can log the elapsed
        // time.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        
        try {
            // Debug Info
            if (GlobalSettingsService.isDebugMode()) {
                // Timing and error logging happen only in debug mode; otherwise the call is silent
                // apart from the thrown exception.
                alerter.l7info("monitoring.report.service.data.saving.start", new Object[] { request});
            }

            // Save or edit new Report
            if (request.getVid() == null) {
                // A null vid marks a report not yet persisted; any non-null vid is treated as an
                // edit of an existing report.
                saveNewReport(request);
            }
            else {
                editReport(request);
            }
            
            // Debug Info
            if (GlobalSettingsService.isDebugMode()) {
                // secondsBetween truncates to whole seconds, so a save lasting 1.9 seconds is
                // logged as 1.
                alerter.l7info("monitoring.report.service.data.saving.finished", new Object[] {
                        Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds() });
            }
        }
        catch (Throwable t) {
            // Debug Info
            if (GlobalSettingsService.isDebugMode()) {
                // The throwable is logged only in debug mode; outside it the cause is reported
                // only through the wrapped exception.
                alerter.error(t);
                alerter.l7info("monitoring.report.service.data.saving.failed", new Object[] {
                        Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds() });
            }

            // Every failure is wrapped, including the MonitoringReportServiceException already
            // thrown by saveNewReport or editReport, so the cause can be one level deeper than
            // expected.
            throw new MonitoringReportServiceException(t);
        }
    }
    
    /**
     * Get the ransomware summary of a report
     * 
     * @param reportId
     * 
     * @throws MonitoringReportServiceIntegrationException
     */
    public MonitoringRansomwareSummaryDto getReportSummary(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // Reads the single summary row keyed by reportId, written by
            // captureRansomwareReportData or recounted by updateRansomwareReportData.
            RansomwareMonitoringReportSummary summary = this.gr.getSingleByAttribute(
                    RansomwareMonitoringReportSummary.class, null, "reportId", reportId);

            // The scanned total is not stored; convertToDto derives it from the three counts.
            return convertToDto(summary);
        }
        catch (Throwable t) {
            // Wraps as an integration exception; when the PDF export calls this method, the
            // exception is caught there and wrapped once more as MonitoringReportServiceException.
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Builds the downloadable file from the stored snapshot; nothing is recaptured here, so the
     * output reflects the last save or edit.
     */
    public CreateReportResponse exportRansomwareReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceException {
        // Only the PDF output type takes the PDF path; every other value, null included, produces
        // CSV.
        boolean isPdf = ReportingConstants.OUTPUT_TYPE.PDF.equals(request.getOutputType());
        try {
            // Machine-readable dates are switched on for non-PDF output only; try-with-resources
            // closes the scope before the catch runs, so the setting is restored on failure as
            // well.
            try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(!isPdf)) {
                DateTimeZone clientZone = request.getClientZone();
                // The stored report supplies id, name, dates and settings for both export paths.
                MonitoringReport mr = (MonitoringReport) InventoryUtils.getExisting(this.gr, request.getReportVid());
                
                // The CSV branch keeps its "Cvs" method name as it stands.
                return isPdf ? processRansomwareSummaryPdfReport(mr, clientZone) : processRansomwareSummaryCvsReport(mr, clientZone);
            }
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Serves paged detail rows for a list view, using the filter converted through
     * RansomwareMonitoringReportDetailFilter.
     */
    public ListResult getRansomwareThreatDetail(DataFilter filter) throws MonitoringReportServiceIntegrationException {
        try {
            ListResult list = this.gr.getList(RansomwareMonitoringReportDetail.class,
                    FilterUtils.convertCriteria(RansomwareMonitoringReportDetailFilter.class, filter));
            
            // A null zone leaves the formatted date strings and type label unset, so only raw
            // dates and the type reach the caller; the total count is kept from the query for
            // paging.
            return new ListResult(list.getTotalCount(), convertToDto(list.getList(), null));
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Save new report into database
     * 
     * @param request
     * 
     * @throws MonitoringReportServiceException
     */
    private void saveNewReport(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            // One timestamp for added, updated and every child row, so all rows written by a
            // single save share the same time.
            DateTime datetime = DatetimeUtils.getCurrentDatetime();
            
            // Save report
            MonitoringReport report = new MonitoringReport().setName(request.getName())
                    .setDescription(request.getDescription())
                    .setType(request.getType())
                    .setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType())
                    .setFromDate(request.getFromDate())
                    .setToDate(request.getToDate())
                    .setAdded(datetime)
                    .setUpdated(datetime)
                    .setGroupId(request.getGroupId());
            // Saved before the children because every container, object, excluded vid and captured
            // row takes report.getId().
            this.gr.save(report);
            
            // Save report containers
            List<MonitoringReportContainer> reportContainers = new ArrayList<MonitoringReportContainer>();
            MonitoringReportContainer reportContainer = null;
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                // Containers created here always get source type OTHER and are not monitored;
                // editReport uses the same defaults.
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.OTHER;
                reportContainer = new MonitoringReportContainer().setReportId(report.getId())
                        .setSourceVid(reportContainerDto.getSourceVid())
                        .setPosition(reportContainerDto.getPosition())
                        .setSourceType(sourceType)
                        .setAdded(datetime);
                reportContainer.setMonitored(false);

                reportContainers.add(reportContainer);
            }

            // Save report containers
            if (!reportContainers.isEmpty()) {
                // The batch save is skipped when the request has no containers.
                this.gr.save(reportContainers);
            }
            
            // Save report objects
            List<MonitoringReportObject> reportObjects = new ArrayList<MonitoringReportObject>();
            MonitoringReportObject reportObject = null;
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                // The parent container is matched by source vid among the containers just built;
                // the first match wins, and an unmatched parent vid leaves sourceParent null.
                MonitoringReportContainer container = reportContainers.stream()
                        .filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid()))
                        .findFirst()
                        .orElse(null);
                // New objects never carry a discovery item id and are never templates.
                reportObject = new MonitoringReportObject().setReportId(report.getId())
                        .setSourceVid(reportObjectDto.getSourceVid())
                        .setDiscoveryItemId(null)
                        .setSourceParent(container)
                        .setPosition(reportObjectDto.getPosition())
                        .setTemplate(false)
                        .setAdded(datetime);

                reportObjects.add(reportObject);
            }
            
            // Save report objects
            if (!reportObjects.isEmpty()) {
                this.gr.save(reportObjects);
            }
            
            // Save the list of excluded vid
            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), datetime);

            // Capture Report's data and persist these info into database
            captureRansomwareReportData(request, report.getId());
            
            // New report created
            this.alerter.eventInfo(EventConstants.SOURCE.MONITORING, 
                    new MonitoringReportSavedEvent(report.getId(), CommonConstants.MONITORING_TYPE.RANSOMWARE));
        }
        catch (Throwable t) {
            // Also wraps the exception already thrown by captureRansomwareReportData.
            throw new MonitoringReportServiceException(t);
        }
    }
    
    /**
     * Edit a monitoring report
     * 
     * @param request
     * @throws MonitoringReportServiceException 
     */
    private void editReport(SaveMonitoringReportRequest request) throws MonitoringReportServiceException {
        try {
            // Decides between a full recapture and the lighter recount at the end; it is set by a
            // date change or by any added container or object.
            boolean hasChanged = false;
            DateTime datetime = DatetimeUtils.getCurrentDatetime();
            // Loads the stored report so its old date settings can be compared before being
            // overwritten.
            MonitoringReport report = (MonitoringReport)InventoryUtils.get(this.gr, request.getVid());
            
            // A different date type forces recapture; for the same non-custom type, stored from
            // and to dates are not compared.
            if (!request.getDateType().equals(report.getDateType())) {
                hasChanged = true;
            } 
            else if (MonitoringReport.REPORT_DATE_TYPE.CUSTOM.equals(report.getDateType())) {
                // For CUSTOM ranges the instants are compared in millis, so the same moment in
                // another zone counts as unchanged, while moving the end from 31 Jan to 1 Feb sets
                // hasChanged.
                if (request.getFromDate().getMillis() != report.getFromDate().getMillis() 
                        || request.getToDate().getMillis() != report.getToDate().getMillis()) {
                    hasChanged = true;
                }
            }
            
            // Save report
            report.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setType(request.getType())
                    .setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType())
                    .setFromDate(request.getFromDate())
                    .setToDate(request.getToDate())
                    .setUpdated(datetime)
                    .setGroupId(request.getGroupId());
            this.gr.save(report);
            
            // Existing containers are diffed against the request by source vid into delete, keep
            // and add lists.
            List<MonitoringReportContainer> reportContainers = this.gr.getMultipleByAttribute(
                    MonitoringReportContainer.class, null, "reportId", report.getId());
            // Keyed by source vid, so if the request repeats a vid the later DTO wins; the
            // capacity is only a sizing hint.
            Map<String, MonitoringReportContainerDto> reportContainerDtoMap = new HashMap<>(2);
            List<MonitoringReportContainer> deleteContainerItems = new ArrayList<MonitoringReportContainer>();
            List<MonitoringReportContainer> editContainerItems = new ArrayList<MonitoringReportContainer>();
            List<MonitoringReportContainer> addContainerItems = new ArrayList<MonitoringReportContainer>();
            for (MonitoringReportContainerDto containerDto : request.getContainers()) {
                reportContainerDtoMap.put(containerDto.getSourceVid(), containerDto);
            }
            
            // Re-order report containers
            for (MonitoringReportContainer reportContainer : reportContainers) {
                MonitoringReportContainerDto reportDto = reportContainerDtoMap.get(reportContainer.getSourceVid());
                if (reportDto == null) {
                    deleteContainerItems.add(reportContainer);
                }
                else {
                    reportContainer.setPosition(reportDto.getPosition());
                    
                    editContainerItems.add(reportContainer);
                }
            }
            
            // Request containers without a kept counterpart become new rows with the same defaults
            // as in saveNewReport.
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                MonitoringReportContainer reportContainer = editContainerItems.stream()
                        .filter(item -> item.getSourceVid().equals(reportContainerDto.getSourceVid()))
                        .findFirst()
                        .orElse(null);
                if (reportContainer == null) {
                    VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.OTHER;
                    reportContainer = new MonitoringReportContainer().setReportId(report.getId())
                            .setSourceVid(reportContainerDto.getSourceVid())
                            .setPosition(reportContainerDto.getPosition())
                            .setSourceType(sourceType)
                            .setAdded(datetime);
                    reportContainer.setMonitored(false);
                    
                    addContainerItems.add(reportContainer);
                }
            }
            
            boolean containerAdded = !addContainerItems.isEmpty();
            boolean containerDeleted = !deleteContainerItems.isEmpty();
            // True only when something was removed and nothing added; for example, 1 removed and 0
            // added gives true, while 1 removed and 1 added gives false, though hasChanged is then
            // already true.
            boolean isOnlyDeleteContainer = containerDeleted && !containerAdded;

            // Adding a container forces recapture; removing one alone does not.
            if (containerAdded) {
                hasChanged = true;
            }

            // Save report containers
            editContainerItems.addAll(addContainerItems);
            // Saves repositioned and new containers together; it runs even when the list is empty.
            this.gr.save(editContainerItems);
            
            // Re-order report object
            List<MonitoringReportObject> reportObjects = this.gr.getMultipleByAttribute(
                    MonitoringReportObject.class, null, "reportId", report.getId());
            Map<String, MonitoringReportObjectDto> reportObjectDtoMap = new HashMap<>(2);
            Map<String, MonitoringReportObject> reportObjectMap = new HashMap<>(2);
            List<MonitoringReportObject> deleteObjectItems = new ArrayList<MonitoringReportObject>();
            List<MonitoringReportObject> editObjectItems = new ArrayList<MonitoringReportObject>();
            List<MonitoringReportObject> addObjectItems = new ArrayList<MonitoringReportObject>();
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                reportObjectDtoMap.put(reportObjectDto.getSourceVid(), reportObjectDto);
            }
            
            for (MonitoringReportObject reportObject : reportObjects) {
                MonitoringReportObjectDto reportDto = reportObjectDtoMap.get(reportObject.getSourceVid());
                if (reportDto == null) {
                    deleteObjectItems.add(reportObject);
                }
                else {
                    // Parents are resolved only among kept and new containers, so an object whose
                    // parent container is being removed gets a null sourceParent.
                    MonitoringReportContainer reportContainer = editContainerItems.stream()
                            .filter(item -> item.getSourceVid().equals(reportDto.getParentContainerSourceVid()))
                            .findFirst()
                            .orElse(null);
                    reportObject.setPosition(reportDto.getPosition());
                    reportObject.setSourceParent(reportContainer);
                
                    editObjectItems.add(reportObject);
                    // Records kept objects by vid so the next loop can recognise which request
                    // objects are new.
                    reportObjectMap.put(reportObject.getSourceVid(), reportObject);
                }
            }
            
            // Request objects not matched to a stored one become new rows attached to their
            // resolved parent container.
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                MonitoringReportObject reportObject = reportObjectMap.get(reportObjectDto.getSourceVid());
                if (reportObject == null) {
                    MonitoringReportContainer reportContainer = editContainerItems.stream()
                            .filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid()))
                            .findFirst()
                            .orElse(null);
                    
                    reportObject = new MonitoringReportObject().setReportId(report.getId())
                            .setSourceVid(reportObjectDto.getSourceVid())
                            .setDiscoveryItemId(null)
                            .setSourceParent(reportContainer)
                            .setPosition(reportObjectDto.getPosition())
                            .setTemplate(false)
                            .setAdded(datetime);
                    
                    addObjectItems.add(reportObject);
                }
            }
            
            boolean objectAdded = !addObjectItems.isEmpty();
            boolean objectDeleted = !deleteObjectItems.isEmpty();
            boolean isOnlyDeleteObject = objectDeleted && !objectAdded;

            // Adding an object forces recapture; removing one alone does not.
            if (objectAdded) {
                hasChanged = true;
            }

            // Save report object
            editObjectItems.addAll(addObjectItems);
            // Saves repositioned and new objects in one call, even if the list is empty.
            this.gr.save(editObjectItems);
            
            // Save the list of excluded vid
            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), datetime);
            
            /*
             * Apply the report content changed 
             */
            // Delete object
            if (!deleteObjectItems.isEmpty()) {
                // Removals run only after all saves, and objects go before containers, which
                // objects may reference through sourceParent.
                this.gr.remove(deleteObjectItems);
            }
            
            // Delete Container
            if (!deleteContainerItems.isEmpty()) {
                this.gr.remove(deleteContainerItems);
            }
            
            // On a change the old snapshot is dropped and captured again from the now-current
            // objects and the request's date range.
            if (hasChanged) {
                // Report saved with changes
                this.alerter.eventInfo(EventConstants.SOURCE.MONITORING, 
                        new MonitoringReportSavedEvent(report.getId(), CommonConstants.MONITORING_TYPE.RANSOMWARE));
    
                // Delete old data
                this.gr.removeByAttribute(RansomwareMonitoringReportSummary.class, null, "reportId", report.getId());
                // Both snapshot tables are cleared before capture, so the report never ends up
                // with two summary rows.
                this.gr.removeByAttribute(RansomwareMonitoringReportDetail.class, null, "reportId", report.getId());
    
                // Capture Report's data and persist these info into database
                captureRansomwareReportData(request, report.getId());
            }
            else if (isOnlyDeleteContainer || isOnlyDeleteObject) {
                // Update Ransomware Report data
                this.alerter.l7info("monitoring.report.ransomware.update.record", new Object[] {
                        report.getName(), report.getId() });
                // When only containers were removed, deleteObjectItems may be empty, so no details
                // are deleted, but the summary is still recounted from the stored details.
                updateRansomwareReportData(report.getId(), deleteObjectItems);
            }
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Replace the excluded vids of a report
     * 
     * @param excludedVids
     * @param reportId
     * @param datetime
     */
    private void saveMonitoringReportExcludeVid(String[] excludedVids, Long reportId, DateTime datetime) {
        // Replace semantics: all stored exclusions for the report are removed first, then the
        // given vids are inserted.
        List<MonitoringReportExcludedVid> reportExcludedVids = this.gr.getMultipleByAttribute(
                MonitoringReportExcludedVid.class, null, "reportId", reportId);
        if (reportExcludedVids != null && !reportExcludedVids.isEmpty()) {
            this.gr.remove(reportExcludedVids);
        }

        // A null array becomes an empty list, which leaves the report with no exclusions.
        final List<String> excludedVidList = (excludedVids == null) ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
        if (excludedVidList.size() > 0) {
            reportExcludedVids = new ArrayList<>(excludedVidList.size());

            // Duplicate vids in the array are stored as separate rows.
            for (String vid : excludedVidList) {
                reportExcludedVids.add(new MonitoringReportExcludedVid().setReportId(reportId)
                        .setExcludedVid(vid)
                        .setAdded(datetime));
            }
            this.gr.save(reportExcludedVids);
        }
    }
    
    /**
     * Update Ransomware report data after containers or objects have been removed from the report
     * 
     * @param reportId 
     * @param deleteObjectItems 
     * 
     * @throws MonitoringReportServiceException
     */
    private void updateRansomwareReportData(Long reportId, List<MonitoringReportObject> deleteObjectItems)
            throws MonitoringReportServiceException {
        try {
            // Clean up Ransomware Details for deleted objects
            // Get existing Ransomware report details for the given report
            List<RansomwareMonitoringReportDetail> details = this.gr.getMultipleByAttribute(
                    RansomwareMonitoringReportDetail.class, null, "reportId", reportId);

            // With no stored details the summary is left exactly as it was, not reset to zero.
            if (details.isEmpty()) {
                return;
            }

            // Extract source IDs from deleted objects
            final Set<Long> idsToDelete = deleteObjectItems.stream()
                    .map(obj -> InventoryTypeService.getIdFromVid(obj.getSourceVid()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            // Identify details to delete
            List<RansomwareMonitoringReportDetail> detailsToDelete = new ArrayList<>();
            
            if (!idsToDelete.isEmpty()) {
                // A detail is removed when its non-null sourceId belongs to a deleted object.
                detailsToDelete = details.stream()
                        .filter(item -> item.getSourceId() != null && idsToDelete.contains(item.getSourceId()))
                        .collect(Collectors.toList());
                
                if (!detailsToDelete.isEmpty()) {
                    this.gr.remove(detailsToDelete);
                }
            }
            
            // The recount works on the in-memory list minus the removed rows instead of querying
            // again; removeAll relies on the entities' equals.
            List<RansomwareMonitoringReportDetail> remainingDetails = new ArrayList<>(details);
            remainingDetails.removeAll(detailsToDelete);
            
            // Get ransomware summary data for the given report
            RansomwareMonitoringReportSummary summary = this.gr.getSingleByAttribute(
                    RansomwareMonitoringReportSummary.class, null, "reportId", reportId);
            // Without a summary row the method stops after the detail deletions.
            if (summary == null) {
                return;
            }

            // Calculate new counts based on remaining details
            int infectedCount = 0;
            int noThreatDetectedCount = 0;
            int cleanCount = 0;
            
            for (RansomwareMonitoringReportDetail detail : remainingDetails) {
                SavepointRansomwareScan.SCAN_STATUS scanStatus = detail.getScanStatus();
                if (scanStatus == null) {
                    continue;
                }
                switch (scanStatus) {
                    case INFECTED:
                        infectedCount++;
                        break;
                    case NO_THREAT_DETECTED:
                        noThreatDetectedCount++;
                        break;
                    case CLEAN:
                        cleanCount++;
                        break;
                    default:
                        break;
                }
            }

            // Update summary counts
            summary.setInfectedCount(infectedCount)
                    .setNoThreatDetectedCount(noThreatDetectedCount)
                    .setCleanCount(cleanCount);

            // Save updated summary
            this.gr.save(summary);
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Perform capture Ransomeware report data and save into database
     * 
     * @param request
     * @param reportId 
     * 
     * @throws MonitoringReportServiceException
     */
    private void captureRansomwareReportData(SaveMonitoringReportRequest request, Long reportId)
            throws MonitoringReportServiceException {
        try {
            // Reads the objects already persisted for the report, so it must run after the object
            // saves and, in editReport, after the removals.
            List<String> sVids = this.monitoringReportDao.getMonitoringReportObjectVids(reportId);

            // Capture Report for threat status
            List<Long> sIds = !org.springframework.util.CollectionUtils.isEmpty(sVids) ?
                    sVids.stream().map(i -> InventoryTypeService.getIdFromVid(i)).collect(Collectors.toList())
                    : new ArrayList<Long>();

            // Capture the report summary first
            RansomwareMonitoringReportSummaryDto capturedSummaryDto = this.reportRansomwareMiningDao.getRansomwareReportThreatStatus(sIds, 
                    request.getFromDate(), request.getToDate());

            // Persist for threats summary
            RansomwareMonitoringReportSummary summary = new RansomwareMonitoringReportSummary().setReportId(reportId)
                    .setInfectedCount(capturedSummaryDto.getInfectedCount())
                    .setNoThreatDetectedCount(capturedSummaryDto.getNoThreatDetectedCount())
                    .setCleanCount(capturedSummaryDto.getCleanCount());
            
            // One summary row per capture, saved before the detail rows.
            this.gr.save(summary);
            
            // Capture the backup table data
            List<RansomwareMonitoringReportDetailDto> capturedDetailDtos = 
                    this.reportRansomwareMiningDao.getRansomwareReportBackupTable(sIds, request.getFromDate(), request.getToDate());
            // Each detail DTO is copied field for field into its own row and saved individually.
            capturedDetailDtos.stream().forEach(dto -> {
                // Persist for each record
                RansomwareMonitoringReportDetail detail = new RansomwareMonitoringReportDetail().setReportId(reportId)
                        .setSourceId(dto.getSourceId())
                        .setSourceName(dto.getSourceName())
                        .setJobName(dto.getJobName())
                        .setScanStatus(dto.getScanStatus())
                        .setSavepointCreatedDate(dto.getSavepointCreatedDate())
                        .setDetectionDate(dto.getDetectionDate());
                
                this.gr.save(detail);
            });
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Export a monitoring ransomware report to PDF with HTML template
     * 
     * @param mr
     * @param clientZone
     * 
     * @return CreateReportResponse
     */
    private CreateReportResponse processRansomwareSummaryPdfReport(MonitoringReport mr, DateTimeZone clientZone)
            throws MonitoringReportServiceException {
        try {
            MonitoringRansomwareSummaryReportInfoDto reportDto = new MonitoringRansomwareSummaryReportInfoDto();
            
            // Build Report filename
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3());
            
            String reportType = Lang.get("monitoring.report.ransomware.summary.report");
            String fileName = Lang.get("monitoring.datasecurity.report.filename", new Object[] { reportType, timestamp });
            // Characters unfit for a file name are rendered with "_".
            fileName = RenderingUtils.renderFilename(fileName, "_");
            
            TemplatingContext context = new TemplatingContext();
            // The data object wraps the context, whose variables are filled further down; they
            // must be in place before write reads them.
            SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_RANSOMWARE_SUMMARY_REPORT);
            
            // Report header
            reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));
            
            // Report Content: Summary
            MonitoringRansomwareSummaryDto summaryDto = getReportSummary(mr.getId());
            reportDto.setSummaryDto(summaryDto);
            
            // Report Content: Settings
            MonitoringReportSettingDto settingDto = getReportSetting(mr, clientZone);
            
            // The settings section shows the report's added time in a different timestamp format,
            // reusing the variables from the file name.
            nowTz = settingDto.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7());
            
            settingDto.setAddedTimestamp(timestamp)
                    .setTypeTitle(reportType);
            reportDto.setSettingDto(settingDto);
            
            // Report Content: Threats Detail
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("reportId", FilterCriterion.TYPE.EQ, mr.getId()));
            // Loads every stored detail row for the report, without paging.
            List<RansomwareMonitoringReportDetail> details = this.gr.getList(RansomwareMonitoringReportDetail.class, Filter.create(cris)).getList();
            // Passing the zone fills the formatted date strings and the type label the template
            // prints.
            reportDto.setThreatDetailDtos(convertToDto(details, clientZone));
            
            // Set report data to Whole report
            context.putVariable("monitoringReport", reportDto);

            GeneratedReport report = this.writer.write(fileName, ReportingConstants.OUTPUT_TYPE.PDF, data);
            return new CreateReportResponse(report);
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Export a monitoring ransomware report to CSV
     * 
     * @param mr
     * @param clientZone
     * 
     * @return CreateReportResponse
     */
    private CreateReportResponse processRansomwareSummaryCvsReport(MonitoringReport mr, DateTimeZone clientZone)
            throws MonitoringReportServiceException {
        try {
            // The CSV file name uses another timestamp format and name pattern key than the PDF
            // one.
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7());
            String reportName = Lang.get("monitoring.report.ransomware.summary.report");
            String fileName = Lang.get("monitoring.service.reporting.file.pattern", new Object[] { reportName, timestamp });
            fileName = RenderingUtils.renderFilename(fileName, "_");
            
            List<String[]> rows = new ArrayList<>();
            // Ten columns: report name, added time, the three status counts, then five detail
            // columns for source, job, type, recovery point time and detection time.
            String[] header = {Lang.get("monitoring.report.name"),
                    Lang.get("monitoring.report.added.title"),
                    Lang.get("monitoring.report.ransomware.summary.threats.summary.infected.title")+ " " + Lang.get("monitoring.report.ransomware.summary.threats.summary.recovery.point.title"),
                    Lang.get("monitoring.report.ransomware.summary.threats.summary.nothreatsdetected.title")+ " " + Lang.get("monitoring.report.ransomware.summary.threats.summary.recovery.point.title"),
                    Lang.get("monitoring.report.ransomware.summary.threats.summary.clean.title")+ " " + Lang.get("monitoring.report.ransomware.summary.threats.summary.recovery.point.title"),
                    Lang.get("monitoring.report.ransomware.summary.backups.source.title"),
                    Lang.get("monitoring.report.ransomware.summary.backups.job.title"),
                    Lang.get("monitoring.report.ransomware.summary.backups.type.title"),
                    Lang.get("monitoring.report.ransomware.summary.backups.recoverypointdatetime.title"),
                    Lang.get("monitoring.report.ransomware.summary.backups.detectiondatetime.title")};
            
            rows.add(header);
            nowTz = mr.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7());
            // The second row fills only the first two columns with the report's name and added
            // time in the client zone.
            rows.add(new String[] { mr.getName(), timestamp});

            // Report Content: Summary
            MonitoringRansomwareSummaryDto summaryDto = getReportSummary(mr.getId());
            // The third row carries the three counts in columns three to five.
            rows.add(buildReportSummaryRow(summaryDto));
            
            // Report Content: Threats Detail
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("reportId", FilterCriterion.TYPE.EQ, mr.getId()));
            List<RansomwareMonitoringReportDetail> details = this.gr.getList(RansomwareMonitoringReportDetail.class, Filter.create(cris)).getList();
            List<MonitoringRansomwareThreatDetailDto> threatDetailDtos = convertToDto(details, clientZone);
            // One row per stored detail, placed in the last five columns.
            rows.addAll(buildReportThreatsDetail(threatDetailDtos));

            GeneratedReport report = generateCvsReport(fileName, new ReportCsvSourceDataDto(rows));

            return new CreateReportResponse(report);
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

    /**
     * Build CSV report report summary row
     * 
     * @param summaryDto
     * 
     * @return row data
     */
    private String[] buildReportSummaryRow(MonitoringRansomwareSummaryDto summaryDto) {
        // Pads with blanks so the counts sit under the three count headers; for example, counts 2,
        // 5 and 10 give "", "", "2", "5", "10" followed by five blanks.
        return new String[]{ "", "", String.valueOf(summaryDto.getInfectedCount()), 
            String.valueOf(summaryDto.getNoThreatDetectedCount()), String.valueOf(summaryDto.getCleanCount()) , 
            "", "", "", "", ""};
    }

    /**
     * Build CSV report threats detail list of rows
     * 
     * @param threatDtos
     * 
     * @return list of rows
     */
    private List<String[]> buildReportThreatsDetail(List<MonitoringRansomwareThreatDetailDto> threatDtos) {
        List<String[]> rows = new ArrayList<>();

        // Blank first five cells align the detail fields with the last five headers; type and date
        // strings are set only when convertToDto was given a zone.
        for (MonitoringRansomwareThreatDetailDto dto : threatDtos) {
            rows.add(new String[] { "", "", "", "", "", 
                    dto.getSourceName(), dto.getJobName(), dto.getTypeString(), 
                    dto.getRecoveryDateString(), dto.getDetectionDateString()});
        }

        return rows;
    }

    /**
     * Generate monitoring ransomware report.
     * 
     * @param fileName
     * @param data
     * 
     * @return Generated report content
     */
    private GeneratedReport generateCvsReport(final String fileName, final SourceDataDto data)
            throws ReportingServiceException {
        GeneratedReport report = null;

        // Every writer that supports CSV writes the file, and the result of the last one iterated
        // is returned; with none, the result is null.
        for (ReportWriter writer: this.writerStrategyBeans.values()) {
            if (writer.supports(ReportingConstants.OUTPUT_TYPE.CSV)) {
                report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
            }
        }

        return report;
    }
    
    
    /**
     * Convert Data to Dtos
     * 
     * @param summary
     * 
     * @return MonitoringRansomwareSummaryDto
     */
    private MonitoringRansomwareSummaryDto convertToDto(RansomwareMonitoringReportSummary summary) {
        // Scanned is the sum of the three counts; for example, 2 infected, 5 no-threat and 10
        // clean give 17.
        return new MonitoringRansomwareSummaryDto().setInfectedCount(summary.getInfectedCount())
                .setNoThreatDetectedCount(summary.getNoThreatDetectedCount())
                .setCleanCount(summary.getCleanCount())
                .setScannedCount(summary.getInfectedCount() + summary.getNoThreatDetectedCount() + summary.getCleanCount());
    }
    
    /**
     * Convert Data to Dtos
     * 
     * @param threatDetails
     * 
     * @return MonitoringRansomwareThreatDetailDto
     */
    private List<MonitoringRansomwareThreatDetailDto> convertToDto(final List<RansomwareMonitoringReportDetail> threatDetails, 
            final DateTimeZone clientZone) {
        List<MonitoringRansomwareThreatDetailDto> dtos = new ArrayList<>();
        
        // Raw dates and the converted status are always set; formatted strings and the type label
        // need a zone.
        threatDetails.forEach(detail -> {
            MonitoringRansomwareThreatDetailDto dto = new MonitoringRansomwareThreatDetailDto();
            dto.setSourceName(detail.getSourceName())
                    .setJobName(detail.getJobName())
                    .setType(DtoHelperService.convertTo(ApiConstants.RANSOMWARE_SCAN_STATUS.class, detail.getScanStatus()))
                    .setRecoveryDate(detail.getSavepointCreatedDate())
                    .setDetectionDate(detail.getDetectionDate());
            
            if (clientZone != null) {
                // With a zone, both dates are shown in client local time using the same timestamp
                // format as the CSV header row.
                DateTime recoveryDateTime = detail.getSavepointCreatedDate().withZone(clientZone);
                String recoveryDateTimeString = RenderingUtils.prettyDate(recoveryDateTime.withZone(clientZone), 
                        LocaleUtils.getTimestampFormat7());
                DateTime detectedDateTime = detail.getDetectionDate().withZone(clientZone);
                String detectedDateTimeString = RenderingUtils.prettyDate(detectedDateTime.withZone(clientZone), 
                        LocaleUtils.getTimestampFormat7());
                dto.setRecoveryDateString(recoveryDateTimeString)
                    .setDetectionDateString(detectedDateTimeString);
                // The label comes from the same resource keys as the CSV count headers.
                dto.setTypeString(getRansomwareScanStatusString(dto.getType()));
            }
            
            dtos.add(dto);
        });

        return dtos;
    }
    
    /**
     * Build Report Header Information
     * @param rpName
     * @param rpType
     * @param timestamp
     * 
     * @return HeaderInfoDto
     * 
     * @throws MalformedURLException 
     */
    private HeaderInfoDto buildHeaderInfo(String rpName, String rpType, String timestamp) throws MalformedURLException {
        // The logo comes from branding; the icon position constant and the two text lines complete
        // the PDF header.
        return new HeaderInfoDto().setLogo(this.brandingResolver.getLogoPath())
                .setTimestamp(timestamp)
                .setIconPos(ICON_FILE_REPORT)
                .setLine1(rpName)
                .setLine2(rpType);
    }

    /**
     * Maps the three statuses to their localized labels; any other value yields an empty string.
     */
    private String getRansomwareScanStatusString(final ApiConstants.RANSOMWARE_SCAN_STATUS type) {
        switch (type) {
        case INFECTED:
            return Lang.get("monitoring.report.ransomware.summary.threats.summary.infected.title");
        case NO_THREAT_DETECTED:
            return Lang.get("monitoring.report.ransomware.summary.threats.summary.nothreatsdetected.title");
        case CLEAN:
            return Lang.get("monitoring.report.ransomware.summary.threats.summary.clean.title");
        default:
            return "";
        }
    }

    /**
     * Return detail setting info
     * 
     * @param report
     * @param clientZone
     * 
     * @return
     * @throws MonitoringReportServiceException 
     */
    private MonitoringReportSettingDto getReportSetting(final MonitoringReport report, final DateTimeZone clientZone) throws MonitoringReportServiceException {
        try {
            String dateRangeFormat = "";
            // The date range text is built only when a zone is given, as "<from> - <to>" in the
            // long date format; otherwise it stays empty.
            if (clientZone != null) {
                dateRangeFormat = RenderingUtils.prettyDate(report.getFromDate().withZone(clientZone), LocaleUtils.getLongDateFormat()) + 
                        " - " + RenderingUtils.prettyDate(report.getToDate().withZone(clientZone), LocaleUtils.getLongDateFormat());
            }
            // The added time is returned raw; the PDF caller formats it into addedTimestamp
            // itself.
            return new MonitoringReportSettingDto().setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, report.getType()))
                    .setDescription(report.getDescription())
                    .setAdded(report.getAdded())
                    .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, report.getDateType()))
                    .setFromDate(report.getFromDate())
                    .setToDate(report.getToDate())
                    .setReportTimeFormat(dateRangeFormat);
        }
        catch (Throwable t) {
            throw new MonitoringReportServiceException(t);
        }
    }

}
