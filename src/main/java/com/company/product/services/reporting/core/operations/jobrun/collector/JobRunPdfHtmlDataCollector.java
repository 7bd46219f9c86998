/*
 * Turns job and job-group run data into PDF or HTML reports: each create method fills a
 * TemplatingContext, picks a template name and a file name, and hands them to the
 * PdfHtmlReportWriter. For a job, summaries come from JobSummaryService either for one execution
 * or for a date range. Real-time replication entries are dropped, each remaining run becomes a
 * ReportJobInfoDto through collectReportJobInfo, and a full range also yields totals, per-VM stats
 * and a weekly calendar. For a group, collectReportGroupInfo repeats the per-run collection for
 * each immediate child job. Any Throwable raised in either create method is rethrown as
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportCalendarViewDto;
import com.company.product.services.reporting.core.dto.ReportGroupInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobExecutionByWeekDto;
import com.company.product.services.reporting.core.dto.ReportJobExecutionItemLineDto;
import com.company.product.services.reporting.core.dto.ReportJobGeneralInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmStatsInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; every field is either an injected service or a constant, so no
 * per-report state is kept between calls.
 */
@Service
public class JobRunPdfHtmlDataCollector implements JobRunReportDataCollector {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    /**
     * Supplies the shared formatting of durations, transfer and speed, bandwidth, verification and
     * path texts, plus the hv-type key prefixes used throughout.
     */
    @Autowired
    private CreateJobReportOperation createJobReportOperation;
    /**
     * Renders the filled context into the output file; each create method calls it exactly once,
     * at its end.
     */
    @Autowired
    private PdfHtmlReportWriter writer;
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected BrandingResolver brandingResolver;
    /**
     * Gives the per-hypervisor ReportingIntegration instances, looked up by hv type for icons,
     * optional columns, template detection and storage rows.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private EventService eventService;
    /**
     * Read only for the configured first day of the week, which drives the calendar view's column
     * order and its week grouping.
     */
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Template names passed to ReportPdfHtmlSourceDataDto; the job create method picks among the
     * first three and the group method uses the last.
     */
    private final static String TEMPLATE_JOB = "job";
    private final static String TEMPLATE_JOB_HISTORY = "job-history";
    private final static String TEMPLATE_SITE_RECOVERY = "site-recovery";
    private final static String TEMPLATE_GROUP = "group";

    /**
     * Keys of the main-properties maps; collectReportJobInfo writes them, and both create paths
     * and collectReportGroupInfo read the start, finish and status entries back by these same
     * keys, so any rename has to stay consistent across all of them.
     */
    private static final String LR_START = "service.reporting.job.started";
    private static final String LR_FINISH = "service.reporting.job.finished";
    private static final String LR_STATUS = "service.reporting.job.status";
    private static final String LR_JOB_PRIORITY = "service.reporting.job.priority";

    /**
     * Returns true only for PDF and HTML, so this collector declines every other output type.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.PDF == outputType || ReportingConstants.OUTPUT_TYPE.HTML == outputType;
    }

    /**
     * History mode needs both startDate and finishDate; a jobExecutionId, when given, selects the
     * runs instead of the range, but the mode still follows the dates alone. The response carries
     * the written report, the status text of the first collected run and a job count of 1.
     */
    @Override
    public CreateJobReportResponse create(Job job,
                                          DateTimeZone clientZone,
                                          ReportingConstants.OUTPUT_TYPE outputType,
                                          @N Long jobExecutionId,
                                          @N DateTime startDate,
                                          @N DateTime finishDate,
                                          boolean sendToMail) throws ReportingServiceException {
        try {
            final boolean historyMode = !(startDate == null || finishDate == null);
            final boolean isSiteRecovery = job.isSiteRecovery();
            final TemplatingContext context = new TemplatingContext();
            // Creation time in the client's zone; it stamps the history create date and each run
            // header, and it feeds the file name.
            final DateTime nowTz = new DateTime().withZone(clientZone);
            final List<JobInfoDto> jobInfoListAll;
            // A specific execution takes precedence over any date range: only the info built for
            // that one execution is reported.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                jobInfoListAll = CollectionUtils.arl(jobSummaryService.createJobInfoFor(job, clientZone, jobExecution));
            } else {
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
            }
            // Filtering copies into a fresh list, so the reverse below leaves the list returned by
            // the summary service untouched.
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);

            // Reversing moves the summary service's last entry to the front; from here on, element
            // 0 (lastReportInfo) supplies the header, status, VM lists and storages that represent
            // the job.
            if (jobInfoList.size() > 1) {
                Collections.reverse(jobInfoList);
            }

            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            // Numbers the runs from 1 in reversed order; it feeds each run's uuid and, in history
            // mode, its map key.
            int counter = 0;
            ReportGroupInfoDto historyReport = null;
            Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = null;
            List<ReportVmInfoDto> reportVmInfoDtos = null;
            List<ReportVmInfoDto> reportVmTemplateInfoDtos = null;
            List<EventDto> events = null;
            // Totals and state counters are accumulated only in history mode; in single-run mode
            // they stay zero and are never read.
            long totalDuration = 0L;
            long totalDataTransferred = 0L;
            long totalSpeed = 0L;
            int jobRunOk = 0;
            int jobRunFailed = 0;
            int jobRunStopped = 0;
            int jobRunSkipped = 0;
            // Ransomware figures come from one run only: the first run in reversed order whose job
            // supports scanning. After it, proceedRansomwareScanInfo blocks any further additions.
            boolean isRansomwareScanAfterBackupSupported = false;
            int totalInfectedSavepointCount = 0;
            int totalNoThreatSavepointCount = 0;
            int totalCleanSavepointCount = 0;
            int totalNotScannedSavepointCount = 0;
            boolean proceedRansomwareScanInfo = true;

            int jobInfoListSize = jobInfoList.size();
            // The logo path is resolved once and reused for every run's header.
            final String logoPath = brandingResolver.getLogoPath();
            // These history-only collections stay null otherwise, which is why every use below is
            // guarded by historyMode.
            if (historyMode) {
                historyReport = new ReportGroupInfoDto().setCreateDate(nowTz);
                jobReportInfoMap = new LinkedHashMap<>();
                reportVmInfoDtos = new ArrayList<>();
                reportVmTemplateInfoDtos = new ArrayList<>();
                events = new ArrayList<>();
            }
            for (JobInfoDto jobInfo : jobInfoList) {
                counter++;
                final ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, nowTz, clientZone, counter, logoPath);
                if (historyMode) {
                    totalDuration += jobInfo.getLrDurationMs();
                    totalDataTransferred += jobInfo.getLrData();
                    totalSpeed += jobInfo.getLrSpeed();
                    // Only the four final states are tallied. Any other last-run state, such as
                    // RUNNING, throws FeatureNotSupportedException; the outer catch wraps it and
                    // no history report is produced.
                    switch (jobInfo.getLrState()) {
                        case OK -> jobRunOk++;
                        case FAILED -> jobRunFailed++;
                        case STOPPED -> jobRunStopped++;
                        case SKIPPED -> jobRunSkipped++;
                        default -> throw new FeatureNotSupportedException("unsupported state: " + jobInfo.getLrState());
                    }

                    final List<ReportJobInfoDto> reportJobInfoDtos = new ArrayList<>(1);
                    reportJobInfoDtos.add(reportInfo);
                    // The key is the job id plus the run counter, holding a one-element list; with
                    // job id 100 and three runs the keys are 101, 102 and 103, kept in insertion
                    // order by the LinkedHashMap.
                    jobReportInfoMap.put((job.getId() + counter), reportJobInfoDtos);
                    // Every run's VM rows are pooled here so getReportVMStatsInfoDtos can count
                    // runs and successes per VM across the whole range.
                    reportVmInfoDtos.addAll(reportInfo.getVmProps());
                    // collectReportJobInfo sets template rows only when a run had any templates,
                    // hence the null check.
                    if (reportInfo.getVmTemplateProps() != null) {
                        reportVmTemplateInfoDtos.addAll(reportInfo.getVmTemplateProps());
                    }
                    events.addAll(reportInfo.getEvents());

                    if (proceedRansomwareScanInfo && jobInfo.isRansomwareScanAfterBackupSupported()) {
                        isRansomwareScanAfterBackupSupported = true;
                        totalInfectedSavepointCount += jobInfo.getInfectedSavepointCount();
                        totalNoThreatSavepointCount += jobInfo.getNoThreatSavepointCount();
                        totalCleanSavepointCount += jobInfo.getCleanSavepointCount();
                        totalNotScannedSavepointCount += jobInfo.getNotScannedSavepointCount();
                        proceedRansomwareScanInfo = false;
                    }
                }
                reportInfoList.add(reportInfo);
            }
            // If no runs are left after filtering, the list is empty and getFirst throws
            // NoSuchElementException, which the catch wraps as ReportingServiceException.
            final ReportJobInfoDto lastReportInfo = reportInfoList.getFirst();

            // Every branch of collectReportJobInfo supplies LR_STATUS, and its text is returned to
            // the caller as the last-run status.
            final String lastRunStatus = lastReportInfo.getMainProps().get(LR_STATUS).toString();
            String fileName;
            final SourceDataDto data;
            if (historyMode) {
                // Averages use integer division over the number of kept runs: for durations of
                // 3000, 4000 and 6000 ms the average is 13000 / 3 = 4333 ms. With a single run the
                // total is used directly, which is the same value.
                final String averageDuration = createJobReportOperation.getDurationStr(jobInfoListSize > 1 ? totalDuration / jobInfoListSize : totalDuration);
                final long averageSpeed = (jobInfoListSize > 1) ? totalSpeed / jobInfoListSize : totalSpeed;
                // Summary lines, in insertion order: the range start and end in the client zone,
                // the run counts (total, ok, failed, stopped, skipped), the optional ransomware
                // counts, the transfer with average speed, and the average duration.
                Map<Object, Object> mainProps = CollectionUtils.lmap(
                        "service.reporting.job.history.summary.start", RenderingUtils.prettyDate(startDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        "service.reporting.job.history.summary.end", RenderingUtils.prettyDate(finishDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        "service.reporting.job.history.summary.job.run", Lang.get("service.reporting.job.history.summary.job.run.value", jobInfoListSize, jobRunOk, jobRunFailed, jobRunStopped, jobRunSkipped)
                );
                if (isRansomwareScanAfterBackupSupported) {
                    mainProps.put("service.reporting.job.history.summary.ransomware.scan", Lang.get("service.reporting.job.history.summary.ransomware.scan.value",
                            totalInfectedSavepointCount, totalNoThreatSavepointCount, totalCleanSavepointCount, totalNotScannedSavepointCount));
                }
                mainProps.put("service.reporting.job.history.summary.total.transferred.and.average.speed", createJobReportOperation.getTransferredAndAvgSpeedStr(totalDataTransferred, averageSpeed));
                mainProps.put("service.reporting.job.history.summary.average.duration", averageDuration);
                List<ReportVmStatsInfoDto> reportVmTemplateStatsInfoDtos = null;
                // Per-VM stats cover the VMs of the first run in reversed order, counted against
                // the pooled rows of all runs.
                final List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmProps(), reportVmInfoDtos);
                // Template stats need both some pooled template rows and template rows on the
                // first run; otherwise the value stays null.
                if (!reportVmTemplateInfoDtos.isEmpty() && lastReportInfo.getVmTemplateProps() != null) {
                    reportVmTemplateStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmTemplateProps(), reportVmTemplateInfoDtos);
                }
                // The threat column is shown when any VM stat carries a threat text;
                // collectReportJobInfo passes one only for runs whose job supports ransomware
                // scanning.
                boolean showDetectedThreats = reportVmStatsInfoDtos.stream()
                        .anyMatch(reportVmStatsInfoDto -> reportVmStatsInfoDto.getDetectedThreats() != null);

                // The object type label uses the hv type of the first run in the list.
                String jobObjectType = Lang.get(CreateJobReportOperation.getHvTypePrefix(jobInfoList.getFirst().getHvType()) + "service.reporting.job.object.type");
                // Calendar weeks are built from the reversed run list; the view is enabled only
                // when the start and finish fall on different days.
                ReportCalendarViewDto calendarView = new ReportCalendarViewDto()
                        .setTitle(Lang.get("service.reporting.calendar.view"))
                        .setJobExecutionByWeeks(getReportJobExecutionByWeeks(jobInfoList));
                // The header, processed-item labels and storages come from the first run alone,
                // while the stats, events and per-run props span the whole range.
                historyReport.setHeaderInfo(lastReportInfo.getHeaderInfo())
                        .setVmStats(reportVmStatsInfoDtos)
                        .setMainProps(mainProps)
                        .setJobCount(reportInfoList.size())
                        .setJobProps(jobReportInfoMap)
                        .setJobObjectType(null != jobObjectType ? jobObjectType : "")
                        .setProcessedVms(lastReportInfo.getProcessedVms())
                        .setStorages(lastReportInfo.getStorages())
                        .setShowCalendarView(!DatetimeUtils.isSameDay(startDate, finishDate))
                        .setCalendarView(calendarView)
                        .setEvents(events)
                        .setVmTemplateStats(reportVmTemplateStatsInfoDtos)
                        .setProcessedVmTemplates(lastReportInfo.getProcessedVmTemplates())
                        .setShowDetectedThreats(showDetectedThreats);
                context.putVariable("historyReport", historyReport);
                // Both the aggregated history object and the per-run list are exposed to the
                // history template.
                context.putVariable("jobProps", reportInfoList);
                // The file name takes the timestamp in the English format and is passed through
                // renderFilename with "_"; the single-run and group paths repeat these same two
                // steps.
                fileName = Lang.get("service.reporting.job.history.file.pattern", RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_JOB_HISTORY);
            } else {
                context.putVariable("job", lastReportInfo);
                // Site-recovery jobs get their own file pattern and template; every other
                // single-run report uses the job template with only the first run in the context.
                String fileNamePatternKey = isSiteRecovery
                        ? "service.reporting.site.recovery.file.pattern"
                        : "service.reporting.job.file.pattern";
                fileName = Lang.get(fileNamePatternKey, RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                String templateName = isSiteRecovery ? TEMPLATE_SITE_RECOVERY : TEMPLATE_JOB;
                data = new ReportPdfHtmlSourceDataDto(context, templateName);
            }

            GeneratedReport report = writer.write(fileName, outputType, data);
            return new CreateJobReportResponse(report, lastRunStatus, 1);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Only non-history group reports are produced: when both dates are set, a
     * FeatureNotSupportedException is thrown and then wrapped. The response returns the group's
     * last-run status text and its count of immediate child jobs.
     */
    @Override
    public CreateJobReportResponse create(
            @N Group group,
            DateTimeZone clientZone,
            ReportingConstants.OUTPUT_TYPE outputType,
            @N DateTime startDate,
            @N DateTime finishDate,
            boolean sendToMail)
            throws ReportingServiceException {
        try {
            final boolean historyMode = !(startDate == null || finishDate == null);
            if (historyMode) {
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            }

            final TemplatingContext context = new TemplatingContext();
            // The dates are passed on unchanged, so at most one of them can be non-null here; the
            // group summary is collected first, then per child job.
            GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, startDate, finishDate, true);
            ReportGroupInfoDto reportInfo = collectReportGroupInfo(groupInfo, clientZone, startDate, finishDate, sendToMail);
            context.putVariable("group", reportInfo);

            // The status text and job count come from the collected group DTO, not from the raw
            // summary.
            final String lastRunStatus = reportInfo.getLastRunStatus();
            final Integer lastJobCount = reportInfo.getJobCount();
            // historyMode is false at this point, so the non-history group pattern is the one
            // used; the timestamp is the DTO's creation time.
            String fileName = Lang.get(historyMode ? "service.reporting.group.history.file.pattern" : "service.reporting.group.file.pattern",
                    RenderingUtils.prettyDateEn(reportInfo.getCreateDate(), LocaleUtils.getTimestampFormat3En()));
            fileName = RenderingUtils.renderFilename(fileName, "_");
            final ReportPdfHtmlSourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_GROUP);
            final GeneratedReport report = writer.write(fileName, outputType, data);

            return new CreateJobReportResponse(report, lastRunStatus, lastJobCount);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Builds one run's report DTO from several parts. It sets a header with an icon position and
     * the last-run main properties. It adds one VM or template row per job object, using that
     * object's JobSummaryService summary. It also fills storage rows, site-recovery action rows
     * and the run's alarm events. counter feeds only the uuid, and logoPath only the header; both
     * callers pass a counter that is unique within one report.
     */
    private ReportJobInfoDto collectReportJobInfo(JobInfoDto ji, DateTime nowTz, DateTimeZone clientZone, int counter, String logoPath)
            throws JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException, EventServiceException {
        // Site recovery changes which counters fill the status text and which main properties
        // appear; isRunSiteRecovery tells a real run apart from a test.
        final boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        final boolean isRunSiteRecovery = isSiteRecovery && ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());
        final ReportJobInfoDto dto = new ReportJobInfoDto();
        String processedVmKey = "";
        String jobType = "";
        final String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());

        // The icon position is a base per job type plus a status offset added below. For example,
        // BACKUP (8) with status RED (+2) gives 10, and REPLICA_FAILOVER (28) with GRAY (+3) gives
        // 31. A job type outside the switch keeps base 0 and empty labels.
        int icon = 0;
        boolean hasVmVerification = false;
        dto.setJobType(ji.getJobType());
        switch (ji.getJobType()) {
            // processedVmKey is the i18n key used later both for the processed-items label and as
            // the vmInfoMap key. Most keys get the hv-type prefix; BACKUP_COPY and
            // RECOVERY_BACKUPS_FROM_TAPE use unprefixed keys, and SITE_RECOVERY leaves it empty.
            case REPLICATION, REAL_TIME_REPLICATION -> {
                processedVmKey = hvTypePrefix + "service.reporting.replicated";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replication");
                icon = 4;
            }
            case FILE_LEVEL -> {
                processedVmKey = hvTypePrefix + "service.reporting.filelevel.backedup";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.filelevel.backup");
                icon = 8;
            }
            case BACKUP -> {
                processedVmKey = hvTypePrefix + "service.reporting.backedup";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                icon = 8;
            }
            case BACKUP_COPY -> {
                processedVmKey = "service.reporting.copied";
                jobType = Lang.get("service.reporting.type.backup.copy");
                icon = 16;
            }
            case RECOVERY_VMS, RECOVERY_ORACLE_DATABASE -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery");
                icon = 12;
            }
            case REPLICA_FAILOVER -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failover");
                icon = 28;
            }
            case REAL_TIME_REPLICA_FAILOVER -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.realtime.replica.failover");
                icon = 28;
            }
            case FLASH_BOOT -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.flash.boot");
                icon = 34;
            }
            case SITE_RECOVERY -> {
                jobType = Lang.get("service.reporting.type.site.recovery");
                icon = 24;
            }
            case RECOVERY_VMS_FROM_TAPE -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery.tape");
                icon = 4;
            }
            case RECOVERY_BACKUPS_FROM_TAPE -> {
                processedVmKey = "service.reporting.copied";
                jobType = Lang.get("service.reporting.type.recovery.backups.from.tape");
                icon = 4;
            }
            case REPLICA_FAILBACK -> {
                processedVmKey = hvTypePrefix + "service.reporting.recovered";
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failback");
                icon = 28;
            }
        }

        // The status switch has no default, so a status outside the four listed adds nothing to
        // the base.
        switch (ji.getStatus()) {
            case GREEN:
                icon += 0;
                break;
            case YELLOW:
                icon += 1;
                break;
            case RED:
                icon += 2;
                break;
            case GRAY:
                icon += 3;
                break;
        }

        HeaderInfoDto headerInfoDto = new HeaderInfoDto()
                .setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3()))
                .setLogo(logoPath)
                .setLine1(ji.getName())
                .setLine2(jobType);

        // Only site-recovery headers get a report name, chosen between the execution wording and
        // the test wording.
        if (isSiteRecovery) {
            String reportName = Lang.get(
                    isRunSiteRecovery
                            ? "service.reporting.site.recovery.execution.name"
                            : "service.reporting.site.recovery.test.name");
            headerInfoDto.setReportName(reportName);
        }

        dto
                .setId(ji.getId())
                .setUuid("job" + ji.getId() + "-" + counter)
                .setHeaderInfo(headerInfoDto);

        // Declared outside the branch because screenshot names below reuse the formatted finish
        // time; it stays null when the job has no last run.
        String lrFinishDate = null;
        if (ji.isHasLastRun()) {
            String lrStatus;
            // Waiting and running states get the success text. FAILED, STOPPED and SKIPPED format
            // four counts (ok, failed, stopped, skipped), taken from action counters for site
            // recovery and from VM counters otherwise. Any other state reads as not available.
            switch (ji.getLrState()) {
                case OK, WAITING_DEMAND, WAITING_SCHEDULE, RUNNING -> lrStatus = Lang.get("service.reporting.success");
                case FAILED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.failed",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.failed",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                }
                case STOPPED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.stopped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.stopped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                }
                case SKIPPED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.skipped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(
                                hvTypePrefix + "service.reporting.skipped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                }
                default -> lrStatus = Lang.get("common.na");
            }
            final Map<Object, Object> mainProps = new LinkedHashMap<>();
            // Priority falls back to the not-available text when the run had none.
            final String lrJobPriority = ji.getLrJobPriority() == null ? Lang.get("common.na") : String.valueOf(ji.getLrJobPriority());
            final String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            // A run without a finish time shows the not-available text in place of the date.
            lrFinishDate = ji.getLrFinishDate() == null ? Lang.get("common.na") : RenderingUtils.prettyDate(ji.getLrFinishDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());
            // Insertion order into this LinkedHashMap is the iteration order: for ordinary jobs it
            // runs status, ransomware line, priority, verification, start, finish, transfer,
            // duration, then bottleneck.
            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                if (ji.isRansomwareScanAfterBackupSupported()) {
                    mainProps.put("service.reporting.ransomware.scan.status", Lang.get("service.reporting.ransomware.scan.status.line",
                            ji.getInfectedSavepointCount(), ji.getNoThreatSavepointCount(), ji.getCleanSavepointCount(), ji.getNotScannedSavepointCount()));
                }
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                // Verification counts as active when the job's verification type is not NONE and
                // at least one object carries a verification state. The flag also enables
                // screenshots and the per-object verification columns below.
                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    if (joDto.getVerificationState() != null && !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }
                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, false);
                    // Boot and screenshot verification use different keys; any other non-NONE type
                    // adds no line, even though the flag is set.
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.boot", lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.screenshot", lastVerification);
                    }
                }
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                final String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
                mainProps.put("service.reporting.duration", durationStr);

                // The bottleneck line appears only when profiling was on for the run; the five
                // stage percentages go to buildBottleneckReportValue in a fixed order.
                if (ji.isLrProfilingEnabled()) {
                    mainProps.put("service.reporting.vm.bottleneck", buildBottleneckReportValue(
                            ji.getLrBottleneckSourcePercent(),
                            ji.getLrBottleneckSourceTransporterPercent(),
                            ji.getLrBottleneckNetworkPercent(),
                            ji.getLrBottleneckTargetTransporterPercent(),
                            ji.getLrBottleneckTargetWritePercent()));
                }
            } else {
                // Site-recovery main properties are the run type, status, start, finish and
                // duration, followed by priority and RTO when they apply; transfer figures are not
                // listed.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType())
                        ? Lang.get("service.reporting.site.recovery.run.type.run")
                        : Lang.get("service.reporting.site.recovery.run.type.test");
                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put("service.reporting.duration", durationStr);
                // Priority is listed only when one of the configured actions supports a job
                // priority.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions()) && lrJobPriority != null) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }
                // The RTO check applies to test runs that have an objective set. For example, 2
                // hours gives 2 * 3,600,000 = 7,200,000 ms, so a 6,000,000 ms run passes; 30
                // minutes gives 1,800,000 ms. A duration equal to the limit still passes.
                if (!isRunSiteRecovery && ji.getLrRecoveryTimeObjective() != null) {
                    Integer lrRecoveryTimeObjective = ji.getLrRecoveryTimeObjective();
                    String rtoTimeStr;
                    long rtoDurationMs;
                    if (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(ji.getLrRecoveryTimeObjectiveType())) {
                        rtoTimeStr = Lang.get("service.rendering.E_HR", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 60 * 1000;
                    } else {
                        rtoTimeStr = Lang.get("service.rendering.E_MIN", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 1000;
                    }
                    String rtoStr;
                    if (ji.getLrDurationMs() <= rtoDurationMs) {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.passed.pattern", rtoTimeStr);
                    } else {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.failed.pattern", rtoTimeStr);
                    }
                    mainProps.put("service.reporting.site.recovery.rto", rtoStr);
                }
            }
            dto.setMainProps(mainProps);
        } else {
            // With no last run, only the status entry is supplied; collectReportGroupInfo then
            // finds no start or finish and shows the job as not executed.
            String lrStatus = Lang.get("service.reporting.no.runs");
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }

        // The processed-items labels are set only when the summary reports VMs or templates;
        // otherwise they are null.
        dto.setProcessedVms(ji.getVmCount() > 0 ? Lang.get(processedVmKey) : null);
        dto.setProcessedVmTemplates(ji.getVmTemplateCount() > 0 ? Lang.get("service.reporting.template.backedup") : null);

        final List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        final List<ReportVmInfoDto> sourceVmTemplates = new ArrayList<>(4);
        final List<JobObjectInfoDto> jobObjects = ji.getObjects();

        // The screenshot folder is resolved only when verification is active, since only then are
        // screenshot URLs built.
        File screenshotDir = hasVmVerification ? storageFolderService.getFolder("screenshot-data") : null;
        // One integration, chosen by the job's hv type, serves every object below for icons, the
        // optional bandwidth and transport columns, and template detection.
        ReportingIntegration reportingIntegration = integrationLocatorService.getIntegrations(ReportingIntegration.class).get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));
        for (JobObjectInfoDto joDto : jobObjects) {
            final Map<String, Object> properties = new LinkedHashMap<>(5);

            // The per-object summary is fetched by job vid, object vid and the object's last-run
            // step vid, and it yields the source and target items.
            final JobObjectSummary joSummaryDto = jobSummaryService.getSummaryInfo(ji.getVid(), joDto.getVid(), joDto.getLrStepVid());

            final MappedItem sourceDto = joSummaryDto.getSource();
            final MappedItem targetDto = joSummaryDto.getTarget();

            final String runStr = getLrStateJobObjectDescription(joDto.getLrState());

            // The icon name and position at size 24 come from the source item's vid, sub type and
            // the object's state, with the integration resolving the icon name.
            final Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(
                    com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                    sourceDto.getVid(),
                    sourceDto.getSubType(),
                    joDto.getLrState(),
                    reportingIntegration::getIconNameFor);

            // Properties are a LinkedHashMap, so the columns keep this insertion order: last run,
            // transfer, durations, optional bandwidth and transport, verification, source, target,
            // restore points, bottleneck, then threats.
            properties.put("service.reporting.vm.last.run", runStr);
            final String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            final String totalDurationStr = createJobReportOperation.getDurationStr(joDto.getLrTotalDuration());
            final String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(joDto.getLrDataTransferredUncompressed(), joDto.getLrSpeed());
            final String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());

            properties.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
            properties.put("service.reporting.data.transfer.duration", durationStr);
            properties.put("service.reporting.total.duration", totalDurationStr);
            // The bandwidth and transport columns depend on what the hypervisor integration
            // supports; transport support is also decided per job type and object.
            if(reportingIntegration.isBandwidthLimitSupported()) {
                properties.put("service.reporting.bandwidth.limit", bandwidthLimit);
            }
            if(reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto)) {
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes()));
            }

            if (hasVmVerification) {
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                String verificationStr = createJobReportOperation.getVmVerificationStatus(joDto.getLrState(), joDto.getVerificationState(), false, isVmTemplate);
                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.boot", verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.screenshot", verificationStr);
                }
            }

            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));

            // Operator precedence groups this as (target timestamp present and state present) or
            // state FAILED. Those cases take the target's last savepoint, and every other case
            // takes the source's.
            DateTime lastSavePoint = (null != targetDto.getLastSavepointTimestamp()
                    && null != joDto.getLrState()
                    || ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState()) ? targetDto.getLastSavepointTimestamp()
                    : sourceDto.getLastSavepointTimestamp();
            // Restore-point columns appear only for replication, backup, backup copy and
            // file-level jobs. With a savepoint and a positive count, the text shows the count,
            // the formatted time and the backup type; otherwise it shows the empty-points text and
            // a no-data type.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType() || ApiConstants.JOB_TYPE.FILE_LEVEL == ji.getJobType()) {

                String recPointsStr = "";
                String lastPointBackupTypeStr = null;
                if (null != lastSavePoint && targetDto.getSavepointCount() > 0) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern",
                            targetDto.getSavepointCount(), RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = targetDto.getLocalizedLastSavepointBackupType();
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = Lang.get("service.reporting.no.data");
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr);
                // The target is read as a MappedItemDto to get its parent vid; showBackupType then
                // uses it, with the job type, to decide whether the backup-type column is added.
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto) targetDto).getParentVid(), ji.getJobType());
                if (showBackupType && lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr);
                }
            }

            if (joDto.isLrProfilingEnabled()) {
                properties.put("service.reporting.vm.bottleneck", buildBottleneckReportValue(joDto));
            }

            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;
            // A screenshot entry needs active verification and a stored screenshot name. Each one
            // gets a fresh random UUID as its id and a file URL inside the screenshot folder.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }
            String detectedThreatStr = null;
            // Threat text is built only for jobs with ransomware scanning. It shows the
            // empty-points text when the target has no savepoints, and the object's infected
            // savepoint count otherwise.
            if (ji.isRansomwareScanAfterBackupSupported()) {
                detectedThreatStr = targetDto.getSavepointCount() == 0
                        ? Lang.get("service.reporting.vm.detected.threats.empty")
                        : Lang.get("service.reporting.vm.detected.threats.pattern", joDto.getInfectedSavepointCount());

                properties.put("service.reporting.vm.detected.threats", detectedThreatStr);
            }

            // The integration decides whether an object is a template; templates and VMs get
            // identical row data but go into separate lists.
            if (reportingIntegration.isSourceVmTemplate(joDto)) {
                sourceVmTemplates.add(new ReportVmInfoDto(
                        joDto.getVid(),
                        sourceDto.getName(),
                        iconInfo.getOne(),
                        iconInfo.getTwo(),
                        properties,
                        screenshotPath,
                        screenshotName,
                        screenshotId,
                        lastSavePoint,
                        DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState()),
                        detectedThreatStr));
            } else {
                sourceVms.add(new ReportVmInfoDto(joDto.getVid(),
                        sourceDto.getName(),
                        iconInfo.getOne(),
                        iconInfo.getTwo(),
                        properties,
                        screenshotPath,
                        screenshotName,
                        screenshotId,
                        lastSavePoint,
                        DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState()),
                        detectedThreatStr));
            }
        }

        // VM rows are always set, possibly empty; template rows are set only when there are any,
        // which is why the job create method null-checks getVmTemplateProps.
        dto.setVmProps(sourceVms);

        final Map<Object, Object> vmInfoMap = new LinkedHashMap<>();
        final Map<Object, Object> vmTemplateInfoMap = new LinkedHashMap<>();

        // Both info maps pair an i18n label with its row list, and each stays empty when there are
        // no rows.
        if (!sourceVms.isEmpty()) vmInfoMap.put(processedVmKey, sourceVms);
        if (!sourceVmTemplates.isEmpty()) {
            vmTemplateInfoMap.put("service.reporting.template.backedup", sourceVmTemplates);
            dto.setVmTemplateProps(sourceVmTemplates);
        }

        dto.setVmInfoProps(vmInfoMap);
        dto.setVmTemplateInfoProps(vmTemplateInfoMap);

        // Each storage is resolved through the integration for its own vid's hv type, not the
        // job's; rows that the integration returns as null are dropped.
        Collection<StorageInfoDto> storages = ji.getStorages();
        // With no storages, an immutable empty list is set on the DTO; the code here only reads
        // storages back from it.
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();
        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(ReportingIntegration.class)
                        .get(typeInfo.getHvType())
                        .getReportStorageInfo(storageInfoDto);
                if (reportStoragesInfoDto != null) {
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
                }
            }
        }

        dto.setStorages(reportStoragesInfoDtos);

        // Action and item rows for site recovery. The lower-cased state enum name completes an
        // i18n key, so a state named FAILED would give
        // service.reporting.site.recovery.item.status.failed.
        Collection<SiteRecoveryActionExecutionInfo> lrActionExecutions = ji.getLrActionExecutions();
        List<ReportSiteRecoveryActionInfo> reportSiteRecoveryActionInfos = new ArrayList<>();
        if (lrActionExecutions != null) {
            for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {

                String state = actionExecution.getState().name();
                String started = null;
                String finished = null;
                String duration = null;
                // Times are shown as time of day only. The duration is finish minus start in
                // milliseconds, and it is computed only when a finish time exists.
                if (actionExecution.getStarted() != null) {
                    started = DatetimeUtils.getTimeFromDate(actionExecution.getStarted().toDate());
                }
                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    duration = createJobReportOperation.getDurationStr(actionExecution.getFinished().getMillis() - actionExecution.getStarted().getMillis());
                }

                ReportSiteRecoveryActionInfo reportSiteRecoveryActionInfo = new ReportSiteRecoveryActionInfo()
                        .setName(SiteRecoveryActionUtils.getActionName(actionExecution.getActionType()).toString())
                        .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                        .setStarted(started)
                        .setFinished(finished)
                        .setDuration(duration);

                // The same local variables are reused for each item, so they are reset to null
                // first; otherwise an item would carry over the parent's or the previous item's
                // times.
                List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions = actionExecution.getActionItemExecutions();
                if (actionItemExecutions != null) {
                    List<ReportSiteRecoveryActionItemInfo> reportSiteRecoveryActionItemInfos = new ArrayList<>(actionItemExecutions.size());
                    for (SiteRecoveryActionItemExecutionInfo actionItemExecution : actionItemExecutions) {
                        state = actionItemExecution.getState().name();
                        started = null;
                        finished = null;
                        duration = null;
                        if (actionItemExecution.getStarted() != null) {
                            started = DatetimeUtils.getTimeFromDate(actionItemExecution.getStarted().toDate());
                        }
                        if (actionItemExecution.getFinished() != null) {
                            finished = DatetimeUtils.getTimeFromDate(actionItemExecution.getFinished().toDate());
                            duration = createJobReportOperation.getDurationStr(actionItemExecution.getFinished().getMillis() - actionItemExecution.getStarted().getMillis());
                        }

                        ReportSiteRecoveryActionItemInfo reportSiteRecoveryActionItemInfo = new ReportSiteRecoveryActionItemInfo()
                                .setName(actionItemExecution.getItemName())
                                .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                                .setStarted(started)
                                .setFinished(finished)
                                .setDuration(duration);

                        reportSiteRecoveryActionItemInfos.add(reportSiteRecoveryActionItemInfo);
                    }
                    reportSiteRecoveryActionInfo.setItems(reportSiteRecoveryActionItemInfos);
                }

                reportSiteRecoveryActionInfos.add(reportSiteRecoveryActionInfo);
            }
        }
        // Set even when empty, so runs that are not site recovery get an empty action list.
        dto.setActionProps(reportSiteRecoveryActionInfos);

        // Events are queried per run, so a history report issues one alarm query for each run that
        // has both start and finish times.
        dto.setEvents(collectEvents(ji, clientZone));

        return dto;
    }

    /**
     * Builds the group report from several parts. It sets a header with a status-only icon, a
     * combined last-run status line, and job counts per job type and hv type. It then collects
     * every non-real-time run of each immediate child job through collectReportJobInfo. Storages
     * from all runs are merged and deduplicated at the end; sendToMail picks the plain wording
     * over the HTML wording for failed counts.
     */
    public ReportGroupInfoDto collectReportGroupInfo(GroupInfoDto gi, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws JobSummaryServiceException, MalformedURLException,
            StorageFolderServiceException, ReportingServiceException, EventServiceException {
        final DateTime nowTz = new DateTime().withZone(clientZone);
        final ReportGroupInfoDto dto = new ReportGroupInfoDto().setCreateDate(nowTz);

        int icon;

        // The icon is the status offset alone, 0 to 3, with no job-type base, unlike
        // collectReportJobInfo.
        icon = switch (gi.getStatus()) {
            case GREEN -> 0;
            case YELLOW -> 1;
            case RED -> 2;
            case GRAY -> 3;
        };

        final HeaderInfoDto headerInfoDto = new HeaderInfoDto()
                .setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3()))
                .setLogo(brandingResolver.getLogoPath())
                .setLine1(gi.getName() == null
                        ? Lang.get("service.reporting.overview.group.name")
                        : gi.getName())
                .setLine2(Lang.get("service.reporting.type.group"));

        dto.setHeaderInfo(headerInfoDto);

        StringBuilder lastRunStatusStr = new StringBuilder();

        // When only one counter is non-zero, an "all" wording is used; otherwise the parts are
        // joined. For example, failed 2, stopped 1 and ok 3 give failed + ", " + stopped + ", " +
        // ok. Failed 2 and skipped 1 give failed + ", " + skipped, because the failed part brings
        // its own separator. All counters zero match no wording and leave the builder empty.
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk();
            int lastRunFailed = gi.getLrJobFailed();
            int lastRunStopped = gi.getLrJobStopped();
            int lastRunSkipped = gi.getLrJobSkipped();
            final String separator = ", ";

            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            } else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0 && lastRunSkipped == 0) {
                // sendToMail picks the non-HTML failed wording; otherwise the .HTML key variant is
                // used.
                if (sendToMail) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
                } else {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED.HTML", lastRunFailed));
                }
            } else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));
            } else if (lastRunSkipped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunStopped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_SKIPPED", lastRunSkipped));
            } else {
                if (lastRunFailed > 0) {
                    if (sendToMail) {
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    } else {
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED.HTML", lastRunFailed));
                    }
                    lastRunStatusStr.append(separator);
                }
                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }
                if (lastRunOK > 0) {
                    if (lastRunStopped > 0)
                        lastRunStatusStr.append(separator);

                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_OK", lastRunOK));
                }

                if (lastRunSkipped > 0) {
                    // the failed part already ends with a separator
                    if (lastRunStopped > 0 || lastRunOK > 0)
                        lastRunStatusStr.append(separator);
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_SKIPPED", lastRunSkipped));
                }
            }
        } else {
            lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN5_1"));
        }

        // An empty text, as when every last-run counter is zero, becomes the not-available text.
        dto.setLastRunStatus(!lastRunStatusStr.isEmpty() ? lastRunStatusStr.toString() : Lang.get("common.na"));

        final Map<Object, Object> mainProps = new LinkedHashMap<>();

        // Counts are visited in GroupInfoDto's fixed job-type order, then hv-type order, so
        // mainProps lists them in that order. Zero or missing counts, and combinations without a
        // key, are skipped.
        final Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = gi.getJobCount();
        for (ApiConstants.JOB_TYPE jobType : GroupInfoDto.orderedJobTypeValues()) {
            for (ApiConstants.HvType hvType : GroupInfoDto.orderedHyTypeValues()) {
                final Map<ApiConstants.JOB_TYPE, Integer> perJobTypeMap = jobCountMap.get(hvType);
                final Integer count = perJobTypeMap.get(jobType);
                if (count != null && count > 0) {
                    final String key = CreateJobReportOperation.buildJobTypeHvKey(jobType, hvType);
                    if (key != null) {
                        mainProps.put(key, count);
                    }
                }
            }
        }

        // The source count adds VMs and templates into one figure.
        mainProps.put("service.reporting.group.source.vms", (gi.getVmCount() + gi.getVmTemplateCount()));

        dto.setMainProps(mainProps);

        // The job count is the number of immediate child ids, including any null ids skipped
        // below, and does not depend on whether a job had runs in range.
        final int jobCount = gi.getImmediateChildJobIds().length;
        dto.setJobCount(jobCount);
        // Keyed by job id in a HashMap, so the job order there is not tied to child order; the
        // general list below keeps child order.
        final Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = new HashMap<>(jobCount);
        final List<ReportJobGeneralInfoDto> jobGeneralInfoList = new ArrayList<>(jobCount);
        // One counter runs across all child jobs, so uuids stay unique within the report: job 5
        // with two runs and job 9 with one give job5-1, job5-2 and job9-3.
        int counter = 0;
        final List<ReportStorageInfoDto> storageInfoDtos = new ArrayList<>();
        final String logoPath = brandingResolver.getLogoPath();
        for (Long jobId : gi.getImmediateChildJobIds()) {
            if (jobId != null) {
                final Job job = gr.get(Job.class, jobId);
                List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
                List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
                // Jobs with no kept runs in range are left out of both the map and the general
                // list.
                if (!jobInfoList.isEmpty()) {
                    List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                    jobReportInfoMap.put(job.getId(), jobReportInfoList);

                    for (JobInfoDto jobInfo : jobInfoList) {
                        counter++;
                        final ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, nowTz, clientZone, counter, logoPath);
                        jobReportInfoList.add(jobReportInfo);
                        storageInfoDtos.addAll(jobReportInfo.getStorages());
                    }

                    // This run list is not reversed here: the uuid comes from the first entry,
                    // while the name, icon and status lines come from the last entry.
                    final ReportJobInfoDto firstReportJobInfo = jobReportInfoList.getFirst();
                    final ReportJobInfoDto recentReportJobInfo = jobReportInfoList.get(jobInfoList.size() - 1);
                    final ReportJobGeneralInfoDto jobGeneralInfo = new ReportJobGeneralInfoDto();

                    String startedStr = (String) recentReportJobInfo.getMainProps().get(LR_START);
                    String finishedStr = (String) recentReportJobInfo.getMainProps().get(LR_FINISH);
                    String statusStr = (String) recentReportJobInfo.getMainProps().get(LR_STATUS);
                    // A missing start or finish shows the not-executed text; the status becomes
                    // not executed only when both are missing, as for a job with no last run.
                    final Map<Object, Object> properties = CollectionUtils.lmap(
                            LR_START, startedStr == null ? Lang.get("service.reporting.group.not.executed") : startedStr,
                            LR_FINISH, finishedStr == null ? Lang.get("service.reporting.group.not.executed") : finishedStr,
                            LR_STATUS, (startedStr == null &&finishedStr == null) ? Lang.get("service.reporting.group.status.not.executed") : statusStr
                    );

                    jobGeneralInfo.setProperties(properties)
                            .setId(recentReportJobInfo.getId())
                            .setUuid(firstReportJobInfo.getUuid())
                            .setName(recentReportJobInfo.getHeaderInfo().getLine1())
                            .setIconPos(recentReportJobInfo.getHeaderInfo().getIconPos());

                    jobGeneralInfoList.add(jobGeneralInfo);
                }
            }
        }
        // Storages from all runs of all jobs are deduplicated and sorted by name before being set.
        dto.setStorages(removeExistTargetStorage(storageInfoDtos));
        dto.setJobProps(jobReportInfoMap)
                .setJobGeneralProps(jobGeneralInfoList);
        return dto;
    }

    /**
     * Returns a new list without REAL_TIME_REPLICATION entries, keeping their order; the input
     * list is not modified.
     */
    private List<JobInfoDto> ignoreRealtimeReplicationJob(final List<JobInfoDto> jobInfoListAll) {
        List<JobInfoDto> result = new ArrayList<>();
        for (JobInfoDto jobInfoDto : jobInfoListAll) {
            if (jobInfoDto.getJobType() != ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION) {
                result.add(jobInfoDto);
            }
        }
        return result;
    }

    /**
     * Sorts by name ignoring case and keeps the first of each group of entries that
     * ReportStorageInfoDto.equals treats as equal. Null or empty input gives an empty list. For
     * input [b, A, b] where both b rows are equal, the result is [A, b].
     */
    public List<ReportStorageInfoDto> removeExistTargetStorage(List<ReportStorageInfoDto> storageInfoDtos) {
        List<ReportStorageInfoDto> result = new ArrayList<>();
        if (null != storageInfoDtos && !storageInfoDtos.isEmpty()) {
            storageInfoDtos.stream()
                    .sorted((obj1, obj2) -> obj1.getName().compareToIgnoreCase(obj2.getName()))
                    .forEach(stInfo -> {
                        if (!result.contains(stInfo)) {
                            result.add(stInfo);
                        }
                    });
        }
        return result;
    }

    /**
     * For each VM of the chosen run, counts the rows in allRunVmInfoDtos with the same id and a
     * non-null state, and how many of those SUCCEEDED. A VM seen with SUCCEEDED, FAILED and null
     * states gets a run count of 2 and a success count of 1. Returns an empty list when either
     * input is empty.
     */
    public List<ReportVmStatsInfoDto> getReportVMStatsInfoDtos(DateTimeZone clientZone, List<ReportVmInfoDto> vmInfoDtos, List<ReportVmInfoDto> allRunVmInfoDtos) {
        int runCount = 0;
        int jobObjectRunOk = 0;
        List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = new ArrayList<>(vmInfoDtos.size());
        if (!vmInfoDtos.isEmpty() && !allRunVmInfoDtos.isEmpty()) {
            for (ReportVmInfoDto reportVmInfoDto : vmInfoDtos) {
                for (ReportVmInfoDto dto : allRunVmInfoDtos) {
                    ReportVmInfoDto.STATE lrState = dto.getLrState();
                    if (reportVmInfoDto.getId().equals(dto.getId()) && null != lrState) {
                        runCount++;
                        if (ReportVmInfoDto.STATE.SUCCEEDED.equals(lrState)) {
                            jobObjectRunOk++;
                        }
                    }
                }

                // The last recovery point uses timestamp format 3 in the client zone, or the
                // empty-points text when the row has none.
                DateTime lastSavePoint = reportVmInfoDto.getLastSavePoint();
                String lastSavePointString = null == lastSavePoint ? Lang.get("service.reporting.vm.rec.points.empty")
                        : RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat3());

                reportVmStatsInfoDtos.add(new ReportVmStatsInfoDto()
                        .setName(reportVmInfoDto.getName())
                        .setRunCount(runCount)
                        .setSuccessCount(jobObjectRunOk)
                        .setLastRecoverPoint(lastSavePointString)
                        .setDetectedThreats(reportVmInfoDto.getDetectedThreats()));
                // The counters are reset per VM so totals do not carry into the next row.
                runCount = 0;
                jobObjectRunOk = 0;
            }
        }

        return reportVmStatsInfoDtos;
    }

    /**
     * Alarms are fetched only for a run with both start and finish times, over exactly that window
     * and including dismissed ones; otherwise an empty list is returned.
     */
    private List<EventDto> collectEvents(JobInfoDto ji, DateTimeZone clientZone) throws EventServiceException {
        List<EventDto> events = new ArrayList<>();
        if (ji.getLrDate() != null && ji.getLrFinishDate() != null) {
            Job job = gr.get(Job.class, ji.getId());
            GetJobAlarmsRequest request = new GetJobAlarmsRequest()
                    .setJob(job)
                    .setStart(ji.getLrDate())
                    .setFinish(ji.getLrFinishDate())
                    .setSkipDismissed(false);
            List<Event> jobAlarms = eventDataMiningService.getJobAlarms(request);
            for (Event event : jobAlarms) {
                // Each event carries its localized schedule name from EventService, and an error
                // flag set only for ERROR severity.
                String scheduleName = JobUtils.localizeJobScheduleName(eventService.getJobScheduleNameByEvent(event));
                events.add(new EventDto(
                        EventRenderingUtils.renderEventText(event.getTitle(), event, false),
                        EventRenderingUtils.renderEventText(event.getDescription(), event, true),
                        RenderingUtils.prettyDate(event.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat5()),
                        event.getSeverity().equals(PlatformEventConstants.SEVERITY.ERROR),
                        scheduleName
                ));
            }
        }
        return events;
    }

    /**
     * A null state returns the plain description; FAILED, SKIPPED and STOPPED get red, grey and
     * yellow spans, and other states get plain text.
     */
    private String getLrStateJobObjectDescription(@N ApiConstants.JOB_OBJECT_STATE runState) {
        String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(runState);
        String result;
        if (runState == null) {
            result = runStr;
        } else {
            String s = switch (runState) {
                case FAILED -> HtmlUtils.spanRed(runStr);
                case SKIPPED -> HtmlUtils.spanGrey(runStr);
                case STOPPED -> HtmlUtils.spanYellow(runStr);
                default -> runStr;
            };
            result = s;
        }
        return result;
    }

    /**
     * Builds one set of calendar rows per week, using only the first run seen on each calendar day
     * in list order. Rows come from the objects of the first run in the list, so an object missing
     * from it gets no row and its states are ignored. Weeks are collected in first-seen order and
     * reversed at the end.
     */
    private List<ReportJobExecutionByWeekDto> getReportJobExecutionByWeeks(List<JobInfoDto> jobInfoDtoList) {
        Map<String, ReportJobExecutionByWeekDto> jobExecutionByWeekMap = new LinkedHashMap<>();
        boolean firstDayOfWeekIsMonday = firstDayOfWeekIsMonday();
        List<String> localizedDaysInWeek = getLocalizedDaysInWeek(firstDayOfWeekIsMonday);
        final Set<LocalDate> newestRunOnDaySet = new HashSet<>();

        // Set.add returns false for a day already seen, which filters out later runs on the same
        // day.
        jobInfoDtoList.stream()
                .filter(jobInfo -> newestRunOnDaySet.add(jobInfo.getLrDate().toLocalDate()))
                .forEach(jobInfo -> {
                    DateTime weekDate = jobInfo.getLrDate();
                    String weekKey = getWeekKey(weekDate, firstDayOfWeekIsMonday);
                    if (!jobExecutionByWeekMap.containsKey(weekKey)) {
                        List<JobObjectInfoDto> joInfoList = jobInfoDtoList.getFirst().getObjects();
                        ReportJobExecutionByWeekDto jobExecutionByWeek = initReportJobExecutionByWeekDto(
                                joInfoList, weekDate, firstDayOfWeekIsMonday, localizedDaysInWeek);
                        jobExecutionByWeekMap.put(weekKey, jobExecutionByWeek);
                    }
                    ReportJobExecutionByWeekDto jobExecutionByWeek = jobExecutionByWeekMap.get(weekKey);
                    // dayIndex follows the week's column order: with Monday first a Sunday run
                    // goes to index 6, and with Sunday first it goes to index 0.
                    int dayIndex = getDayIndex(weekDate, firstDayOfWeekIsMonday);
                    for (JobObjectInfoDto joDto : jobInfo.getObjects()) {
                        ReportJobExecutionItemLineDto itemLine = jobExecutionByWeek.getSourceVidItemLineMap().get(joDto.getSourceVid());
                        // Cells stay empty for days without a kept run and for objects whose state
                        // is null.
                        if (itemLine != null && joDto.getLrState() != null) {
                            itemLine.getStates().set(dayIndex, getReportJobObjectState(joDto.getLrState()));
                        }
                    }
                });

        List<ReportJobExecutionByWeekDto> jobExecutionByWeeks = new ArrayList<>(jobExecutionByWeekMap.values());
        Collections.reverse(jobExecutionByWeeks);

        return jobExecutionByWeeks;
    }

    /**
     * Item lines are keyed by source vid in object order; two objects with the same source vid
     * throw IllegalStateException.
     */
    private ReportJobExecutionByWeekDto initReportJobExecutionByWeekDto(List<JobObjectInfoDto> joInfoList,
                                                                        DateTime weekDate,
                                                                        boolean firstDayOfWeekIsMonday,
                                                                        List<String> localizedDaysInWeek) {
        Map<String, ReportJobExecutionItemLineDto> sourceVidItemlineMap = joInfoList.stream()
                .collect(Collectors.toMap(
                        JobObjectInfoDto::getSourceVid,
                        jo -> {
                            ReportJobExecutionItemLineDto itemLine = new ReportJobExecutionItemLineDto();
                            itemLine.setItemName(jo.getSourceName());
                            // Seven empty cells copied into a mutable ArrayList, since the nCopies
                            // list alone is immutable and the later set would fail.
                            itemLine.setStates(new ArrayList<>(Collections.nCopies(7, "")));
                            return itemLine;
                        },
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        LinkedHashMap::new
                ));
        // Header cells pair each localized day name with its date; spaces in the date become
        // non-breaking spaces so the date stays on one line.
        List<DateTime> weekDates = getWeekDates(weekDate, firstDayOfWeekIsMonday);
        List<String> daysInWeek = new ArrayList<>();
        for (int i = 0; i < weekDates.size(); i++) {
            String executionDateStr = RenderingUtils.prettyDate(weekDates.get(i), LocaleUtils.getTimestampFormat11());
            daysInWeek.add(localizedDaysInWeek.get(i) + "<br/><small> (" + executionDateStr.replace(' ', '\u00A0') + ")</small>");
        }

        return new ReportJobExecutionByWeekDto()
                .setItemColumnName(Lang.get("service.reporting.item.column.name"))
                .setDaysInWeek(daysInWeek)
                .setSourceVidItemLineMap(sourceVidItemlineMap);
    }

    /**
     * Only the four final states have texts; SUCCEEDED uses the green success key, and any other
     * state reads as not available.
     */
    private String getReportJobObjectState(ApiConstants.JOB_OBJECT_STATE state) {
        return switch (state) {
            case FAILED -> Lang.get("service.reporting.failed");
            case SKIPPED -> Lang.get("service.reporting.skipped");
            case STOPPED -> Lang.get("service.reporting.stopped");
            case SUCCEEDED -> Lang.get("service.reporting.success.green");
            default -> Lang.get("common.na");
        };
    }

    /**
     * Forwards the object's five stage percentages in the same order as the job-level call.
     */
    private String buildBottleneckReportValue(JobObjectInfoDto joDto) {
        return buildBottleneckReportValue(
                joDto.getLrBottleneckSourcePercent(),
                joDto.getLrBottleneckSourceTransporterPercent(),
                joDto.getLrBottleneckNetworkPercent(),
                joDto.getLrBottleneckTargetTransporterPercent(),
                joDto.getLrBottleneckTargetWritePercent());
    }

    /**
     * Expects exactly five values, matching labelKeys in order. The largest non-null value above
     * zero is highlighted in red, and ties keep the earliest. For 10, 45, null, 45, 0, the second
     * stage is red and the third shows the no-data text. All null or all zero highlights nothing.
     */
    private String buildBottleneckReportValue(Integer... values) {
        String[] labelKeys = {
                "service.reporting.vm.bottleneck.source.read",
                "service.reporting.vm.bottleneck.source.transporter",
                "service.reporting.vm.bottleneck.network",
                "service.reporting.vm.bottleneck.target.transporter",
                "service.reporting.vm.bottleneck.target.write"};

        // Starting max at -1 lets a value of 0 be picked, and the check after the loop then clears
        // that choice.
        int dominantIdx = -1;
        int max = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i] > max) {
                max = values[i];
                dominantIdx = i;
            }
        }
        if (max <= 0) {
            dominantIdx = -1;
        }

        StringBuilder sb = new StringBuilder();
        String noData = Lang.get("service.reporting.vm.bottleneck.no.data");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String label = Lang.get(labelKeys[i]);
            String valueText = values[i] == null ? noData : values[i] + "%";
            // Spaces inside a cell become non-breaking so a label and its value stay together,
            // while the ", " separators keep ordinary spaces.
            String cell = (label + ": " + valueText).replace(' ', '\u00A0');
            if (i == dominantIdx) {
                sb.append("<span style=\"color:#D91C16;\">").append(cell).append("</span>");
            } else {
                sb.append(cell);
            }
        }
        return sb.toString();
    }

    /**
     * Moves the calendar to the week's first day and builds day_month_year from it. Calendar
     * months are zero-based, so a week starting on the 3rd of the sixth month yields 3_5_ followed
     * by the year. All runs in one week share this key.
     */
    private String getWeekKey(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        Calendar calendar = convertToCalendar(weekDate, firstDayOfWeekIsMonday);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        return calendar.get(Calendar.DAY_OF_MONTH)
                + "_" + calendar.get(Calendar.MONTH)
                + "_" + calendar.get(Calendar.YEAR);
    }

    /**
     * Seven consecutive dates starting at the week's first day, each keeping the run's time of
     * day.
     */
    private List<DateTime> getWeekDates(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        Calendar calendar = convertToCalendar(weekDate, firstDayOfWeekIsMonday);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        List<DateTime> weekDates = new ArrayList<>();
        DateTime firstDate = new DateTime(calendar.getTime());
        weekDates.add(firstDate);
        for (int i = 1; i < 7; i++) {
            weekDates.add(firstDate.plusDays(i));
        }
        return weekDates;
    }

    /**
     * Joda numbers the days from 1 (Monday) to 7 (Sunday). With Monday first the index is the day
     * minus 1; with Sunday first, Sunday maps to 0 and Monday to Saturday keep 1 to 6.
     */
    private int getDayIndex(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        int dayOfWeek = weekDate.getDayOfWeek();
        return firstDayOfWeekIsMonday ?
                dayOfWeek - 1 : dayOfWeek == 7 ? 0 : dayOfWeek;
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, and the first day of the week is
     * overridden here; that setting decides which week a later DAY_OF_WEEK set moves within.
     */
    private Calendar convertToCalendar(DateTime weekDate, boolean firstDayOfWeekIsMonday) {
        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = firstDayOfWeekIsMonday ? Calendar.MONDAY : Calendar.SUNDAY;
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.setTime(weekDate.toDate());
        return calendar;
    }

    /**
     * Day names are listed in the same order that getDayIndex and getWeekDates use.
     */
    private List<String> getLocalizedDaysInWeek(boolean firstDayOfWeekIsMonday) {
        String MONDAY_I18N = Lang.get("common.WEEKDAYS.MON");
        String TUESDAY_I18N = Lang.get("common.WEEKDAYS.TUE");
        String WEDNESDAY_I18N = Lang.get("common.WEEKDAYS.WED");
        String THURSDAY_I18N = Lang.get("common.WEEKDAYS.THU");
        String FRIDAY_I18N = Lang.get("common.WEEKDAYS.FRI");
        String SATURDAY_I18N = Lang.get("common.WEEKDAYS.SAT");
        String SUNDAY_I18N = Lang.get("common.WEEKDAYS.SUN");
        return firstDayOfWeekIsMonday ?
                Arrays.asList(MONDAY_I18N, TUESDAY_I18N, WEDNESDAY_I18N, THURSDAY_I18N, FRIDAY_I18N, SATURDAY_I18N, SUNDAY_I18N) :
                Arrays.asList(SUNDAY_I18N, MONDAY_I18N, TUESDAY_I18N, WEDNESDAY_I18N, THURSDAY_I18N, FRIDAY_I18N, SATURDAY_I18N);
    }

    /**
     * Reads the system first-day-of-week setting; any value other than MONDAY is treated as a
     * Sunday start.
     */
    private boolean firstDayOfWeekIsMonday() {
        return systemFormatsResolver.getFirstDayOfWeek().equals(CommonConstants.FIRST_DAY_OF_WEEK.MONDAY);
    }
}
