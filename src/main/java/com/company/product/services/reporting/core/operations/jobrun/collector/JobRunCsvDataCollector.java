/*
 * Builds CSV reports of job runs. For one job it writes a single CSV file. For a group it writes a
 * summary CSV and one CSV per child job entry, packs them into a zip, then deletes the loose CSV
 * files. Run data from the job summary service goes through collectReportJobInfo, which turns raw
 * values into localized strings in ordered maps keyed by reporting message keys. collectDataForJob
 * reads those maps back to decide which columns exist, and lays headers and rows out so that the
 * summary, object and storage sections take successive column ranges. toCsvDataDto and toCsvRow
 * then pad every row to the header width before CsvReportWriter writes the file.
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
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobRunCsvInfoDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service implementing the job-run report collector contract. It keeps no per-request state
 * in fields; every create call builds its data in local variables, so concurrent calls do not
 * share report data.
 */
@Service
public class JobRunCsvDataCollector implements JobRunReportDataCollector {

    /**
     * Resolves entities by class and id. Here it loads the JobExecution for an explicit execution
     * id and each child Job of a group.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private CreateJobReportOperation createJobReportOperation;
    @Autowired
    private CsvReportWriter writer;
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected BrandingResolver brandingResolver;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Alerter bean chosen by qualifier. It receives any error raised while the group zip is
     * written, just before that error is rethrown and wrapped.
     */
    @Qualifier("AlerterMain")
    @Autowired
    private Alerter alerter;

    /**
     * These message keys also serve as keys of the mainProps and per-object property maps.
     * collectReportJobInfo writes values under them and collectDataForJob reads them back, so both
     * sides must use the same constants for the cells to be found.
     */
    private static final String LR_START = "service.reporting.job.started";
    private static final String LR_FINISH = "service.reporting.job.finished";
    private static final String LR_STATUS = "service.reporting.job.status";

    /**
     * LR_DURATION holds the job-level run duration. LR_DATA_TRANSFER_DURATION and
     * LR_TOTAL_DURATION are stored only in each object's property map. LR_AVERAGE_SPEED is used at
     * both levels.
     */
    private static final String LR_DURATION = "service.reporting.duration";
    private static final String LR_DATA_TRANSFER_DURATION = "service.reporting.data.transfer.duration";
    private static final String LR_TOTAL_DURATION = "service.reporting.total.duration";
    private static final String LR_AVERAGE_SPEED = "service.reporting.transferred.and.average.speed";
    private static final String LR_BOOT_VERIFICATION = "service.reporting.vm.verification.boot";
    private static final String LR_SCREENSHOT_VERIFICATION = "service.reporting.vm.verification.screenshot";
    /**
     * Whether this key is present in mainProps decides if a site recovery summary gets a priority
     * column; other job types always get one.
     */
    private static final String LR_JOB_PRIORITY = "service.reporting.job.priority";


    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // Only CSV is accepted. The single-job create below writes CSV whatever outputType it is
        // passed.
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId,
                                          @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        // Any Throwable raised in the block, checked or not, reaches the catch below and is
        // rethrown wrapped in ReportingServiceException.
        try {
            boolean isSiteRecovery = job.isSiteRecovery();
            List<JobInfoDto> jobInfoListAll;
            // With an execution id the report covers exactly that execution, wrapped in a
            // one-element list. Otherwise the summary service returns entries for the start/finish
            // range, and null bounds are passed to it unchanged.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                jobInfoListAll = CollectionUtils.arl(
                        jobSummaryService.createJobInfoFor(job, clientZone, jobExecution));
            } else {
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
            }
            // Real-time replication entries are dropped first. The filter returns a new list, so
            // the in-place reversal below leaves the list returned by the service untouched.
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            if (jobInfoList.size() > 1) {
                Collections.reverse(jobInfoList);
            }
            // Every remaining entry is converted, and each conversion calls the summary service
            // once per job object. Only the first converted entry is written to the file.
            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            for (JobInfoDto jobInfo : jobInfoList) {
                ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, clientZone);
                reportInfoList.add(reportInfo);
            }

            // After the reversal, the first element is the last entry in the order the service
            // returned. If filtering left nothing, getFirst throws NoSuchElementException, which
            // the outer catch wraps.
            ReportJobInfoDto jobInfoDto = reportInfoList.getFirst();
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);

            //reports
            SourceDataDto data = collectInternalForJob(jobInfoDto);
            // The site recovery flag picks the file name pattern. The current time, formatted with
            // the English timestamp format, fills the pattern, and the result is passed through
            // renderFilename with "_" as its second argument.
            String fileNamePatternKey = isSiteRecovery ?
                    "service.reporting.site.recovery.file.pattern" :
                    "service.reporting.job.file.pattern";
            String fileName = Lang.get(fileNamePatternKey,
                    RenderingUtils.prettyDateEn(
                            nowTz.withZone(clientZone),
                            LocaleUtils.getTimestampFormat7En()
                    )
            );
            fileName = RenderingUtils.renderFilename(fileName, "_");
            GeneratedReport report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
            // The writer's target-file map is copied into a new HashMap before it is wrapped in
            // the response.
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>(report.getTargetFiles());
            // collectReportJobInfo sets LR_STATUS in both its branches, so this lookup finds a
            // value for jobs with and without runs. The response always reports a job count of 1.
            String lastRunStatus = jobInfoDto.getMainProps().get(LR_STATUS).toString();
            return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, 1);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                          @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            // History mode means both bounds are set, and that case is rejected. Past this check
            // at least one bound is null, and those same values are passed to every child job
            // lookup.
            boolean historyMode = startDate != null && finishDate != null;
            if (historyMode) {
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            }
            // A single timestamp, taken once, names the summary file, each per-job file and the
            // zip.
            DateTime nowTz = new DateTime().withZone(clientZone);
            // The group info supplies the last-run counts, per-type job counts, VM totals and the
            // immediate child job ids used below.
            GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, null,
                    null, true);

            // targetFiles collects every CSV written, so that all of them can be zipped and
            // afterwards deleted. result ends up holding only the ZIP entry.
            List<File> targetFiles = new ArrayList<>();
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();

            //reports
            ReportCsvSourceDataDto dataSummary = collectInternalSummaryDataForGroup(groupInfo);
            String fileNameSummary = Lang.get("service.reporting.group.file.pattern",
                    RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat7En())
            );
            fileNameSummary = RenderingUtils.renderFilename(fileNameSummary, "_");
            // The summary is written with the caller's outputType, but only the CSV entry of its
            // target files is kept for the zip.
            GeneratedReport report = writer.write(fileNameSummary, outputType, dataSummary);
            targetFiles.add(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));

            // The count is the number of immediate child jobs, whether or not a child produces
            // rows. Three children, one of which has only real-time replication entries, still
            // report 3.
            int jobCount = groupInfo.getImmediateChildJobIds().length;
            String lastRunStatus = getLastRunStatus(groupInfo);
            List<ReportJobInfoDto> jobInfoDtoList = new ArrayList<>();
            // Each child job is loaded, filtered and converted entry by entry. Unlike the
            // single-job report, every remaining entry of every child gets its own CSV file.
            for (Long jobId : groupInfo.getImmediateChildJobIds()) {
                Job job = gr.get(Job.class, jobId);
                List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate, null);
                List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
                // A child whose entries were all filtered out adds nothing.
                if (!jobInfoList.isEmpty()) {
                    List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                    for (JobInfoDto jobInfo : jobInfoList) {
                        ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, clientZone);
                        jobReportInfoList.add(jobReportInfo);
                    }
                    jobInfoDtoList.addAll(jobReportInfoList);
                }
            }

            // Site recovery entries and other job types use different name patterns. Both patterns
            // are filled with the job name and the shared timestamp.
            for (ReportJobInfoDto dto : jobInfoDtoList) {
                SourceDataDto data = collectInternalForJob(dto);
                boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
                String fileNamePatternKey = isSiteRecovery ?
                        "service.reporting.site.recovery.group.csv.file.pattern" :
                        "service.reporting.job.csv.file.pattern";
                String fileName = Lang.get(fileNamePatternKey,
                        dto.getJobName(),
                        RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat7En()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                GeneratedReport jobReport = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
                targetFiles.add(jobReport.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));
            }

            // The zip is placed in the report-data folder and named with the same group pattern
            // and timestamp as the summary CSV.
            File targetZipFile = createZipFile(nowTz);
            Collection<File> files = new ArrayList<>(targetFiles);
            // Per-job CSV files are deleted in the finally block whether zipping succeeds or
            // fails. A zipping error is logged and then passed on, so no zip file is returned.
            try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
                // The meaning of the two null and two true arguments lies in ZipUtils. finish
                // writes the zip's closing data before try-with-resources closes the stream.
                ZipUtils.addFilesToZip(zos, files, null, null, true, true);
                zos.finish();
            } catch (Throwable t) {
                alerter.error(t);
                throw t;
            } finally {
                FileUtils.deleteFiles(targetFiles);
            }
            // Only the zip is returned; the finally block has already removed the summary and
            // per-job CSV files.
            result.put(ReportingConstants.OUTPUT_TYPE.ZIP, targetZipFile);
            return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, jobCount);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Builds the headers and rows of one job entry, then pads them into full-width CSV records
     * with the header row first.
     */
    private ReportCsvSourceDataDto collectInternalForJob(ReportJobInfoDto jobInfoDto)
            throws ReportingServiceException {
        ImmutablePair<String[],
                List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectDataForJob(jobInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Lays out one wide table: summary columns, then per-object columns, then storage columns. The
     * summary row fills only the first section. Each object row starts with nulls covering the
     * summary section, and each storage row with nulls covering both earlier sections. Headers and
     * cells are added under the same conditions and in the same order, which keeps every value
     * under its header.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectDataForJob(ReportJobInfoDto dto)
            throws ReportingServiceException {
        try {
            // Site recovery is detected by job type here and in the group create, independently of
            // Job.isSiteRecovery.
            boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
            /* Site recovery jobs show the priority only when it is present */
            boolean canShowJobPriority = !isSiteRecovery || dto.getMainProps().get(LR_JOB_PRIORITY) != null;
            // This key is set only for jobs that are not site recovery and support a ransomware
            // scan after backup, so only those get the column.
            boolean canShowRansomwareScanStatus = dto.getMainProps().get("service.reporting.ransomware.scan.status") != null;

            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();
            List<String> arrHeadersStr = new ArrayList<>();

            // Create headers
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.status"));
            if (canShowRansomwareScanStatus) {
                arrHeadersStr.add(Lang.get("service.reporting.ransomware.scan.status"));
            }
            if (canShowJobPriority) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.priority"));
            }
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.started"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.finished"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.duration"));

            // Create summary part 1
            String startedStr = (String) dto.getMainProps().get(LR_START);
            String finishedStr = (String) dto.getMainProps().get(LR_FINISH);
            String statusStr = (String) dto.getMainProps().get(LR_STATUS);
            String priorityStr = (String) dto.getMainProps().get(LR_JOB_PRIORITY);
            String duration = (String) dto.getMainProps().get(LR_DURATION);
            String averageSpeed = (String) dto.getMainProps().get(LR_AVERAGE_SPEED);
            String verificationBoot = (String) dto.getMainProps().get(LR_BOOT_VERIFICATION);
            String screenshot = (String) dto.getMainProps().get(LR_SCREENSHOT_VERIFICATION);
            String ransomwareScanStatus = (String) dto.getMainProps().get("service.reporting.ransomware.scan.status");
            // The summary row follows header order and ends with one extra null. That trailing
            // null is what toCsvRow moves into the last table column, so the row is one cell
            // longer than its headers. For example, status, started, finished, speed and duration
            // under five headers make six cells.
            String[] summaryRowTemporary = new String[]{statusStr};
            if (canShowRansomwareScanStatus) {
                summaryRowTemporary = ArrayUtils.add(summaryRowTemporary, ransomwareScanStatus);
            }
            if (canShowJobPriority) {
                summaryRowTemporary = ArrayUtils.add(summaryRowTemporary, priorityStr);
            }
            summaryRowTemporary = ArrayUtils.addAll(summaryRowTemporary, startedStr, finishedStr, averageSpeed, duration, null);

            // Add verification headers
            String[] summaryRowData;
            // Verification cells are inserted by overwriting the trailing null and appending a new
            // one. [status, started, finished, speed, duration, null] has length 6. It is copied
            // into an 8-cell array, then {boot, shot, null} is copied from index 5, giving
            // [status, started, finished, speed, duration, boot, shot, null].
            if (verificationBoot != null && screenshot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.verification.status"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.screenshot.status"));
                summaryRowData = new String[summaryRowTemporary.length + 2];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootAndScreenshotArr = new String[]{verificationBoot, screenshot, null};
                System.arraycopy(verificationBootAndScreenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1,
                        verificationBootAndScreenshotArr.length);
            } else if (verificationBoot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.verification.status"));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootArr = new String[]{verificationBoot, null};
                System.arraycopy(verificationBootArr, 0, summaryRowData, summaryRowTemporary.length - 1, verificationBootArr.length);
            } else if (screenshot != null) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.screenshot.status"));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] screenshotArr = new String[]{screenshot, null};
                System.arraycopy(screenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1, screenshotArr.length);
            } else {
                summaryRowData = summaryRowTemporary;
            }

            // Add bottleneck summary (jobs with profiling only)
            String bottleneckSummary = (String) dto.getMainProps().get("service.reporting.vm.bottleneck");
            // The same trick again. The bottleneck text replaces the trailing null at length-1 and
            // a fresh null is appended, matching the header added just before.
            if (bottleneckSummary != null) {
                arrHeadersStr.add(Lang.get("service.reporting.vm.bottleneck"));
                String[] withBottleneck = new String[summaryRowData.length + 1];
                System.arraycopy(summaryRowData, 0, withBottleneck, 0, summaryRowData.length);
                System.arraycopy(new String[]{bottleneckSummary, null}, 0, withBottleneck, summaryRowData.length - 1, 2);
                summaryRowData = withBottleneck;
            }

            // Create object body
            List<ReportVmInfoDto> vmInfoDtos = dto.getVmProps();
            // A column is shown when at least one object has a value for it
            boolean hasBandwidthLimitSupported = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.bandwidth.limit") != null);
            boolean hasTransportModeSupported = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.transport.mode") != null);
            boolean hasVerificationBoot = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get(LR_BOOT_VERIFICATION) != null);
            boolean hasScreenshot = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get(LR_SCREENSHOT_VERIFICATION) != null);
            boolean hasPoints = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.points") != null);
            boolean hasBackupType = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.last.point.backup.type") != null);
            boolean hasDetectedThreats = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.detected.threats") != null);
            boolean hasBottleneck = vmInfoDtos.stream()
                    .anyMatch(u -> u.getProperties().get("service.reporting.vm.bottleneck") != null);

            // Object headers come right after the summary headers. Five are always present and the
            // others follow the has* flags. Boot verification takes precedence over screenshot, so
            // at most one verification column appears in this section.
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.name"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.processing.status"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.duration"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.total.duration"));
            if (hasBandwidthLimitSupported) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.bandwidth.limit"));
            }
            if (hasTransportModeSupported) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.transport.mode"));
            }
            // This else-if must match the one used for object cells below, or the cells would
            // shift by one column.
            if (hasVerificationBoot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.verification.status"));
            } else if (hasScreenshot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.screenshot.status"));
            }
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.source"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.targets"));
            if (hasPoints) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.last.recovery.point"));
            }
            if (hasBackupType) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.backup.type"));
            }
            if (hasDetectedThreats) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.detected.threats"));
            }
            if (hasBottleneck) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.bottleneck"));
            }

            // A storage column is shown when at least one storage has a value for it
            List<ReportStorageInfoDto> storageInfoDtos = dto.getStorages();
            // A repository column set needs both conditions: the storage type text must equal the
            // localized backup-repository label, and the storage uuid must resolve to the
            // BACKUP_REPOSITORY inventory type.
            boolean hasRepository = storageInfoDtos.stream().anyMatch(h -> h.getStorageType()
                    .equals(Lang.get("service.reporting.storage.backup.repo"))
                    && ResourceConstants.TYPE.BACKUP_REPOSITORY.equals(InventoryTypeService.fromVid(h.getUuid()).getOne()));
            // AWS storages are recognized by comparing their storage type property with the
            // literal "AWS storage".
            boolean hasAwsStorage = storageInfoDtos.stream().anyMatch(h -> "AWS storage".equals(h.getProperties()
                    .get("service.reporting.storage.type")));
            boolean hasTape = storageInfoDtos.stream().anyMatch(h -> h.getProperties()
                    .get("service.reporting.tape.type") != null);
            boolean hasTapeLocation = storageInfoDtos.stream().anyMatch(h -> h.getProperties()
                    .get("service.reporting.tape.location") != null);
            // The repository keys are computed once and reused for the storage header and for
            // every storage row, so both follow the same order.
            List<String> storageKeys = getKeysForRepository(storageInfoDtos);

            // Create Storage Header
            if (hasTape) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.name"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.type"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.tapes"));
                if (hasTapeLocation) {
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.location"));
                }
            } else if (hasAwsStorage) {
                arrHeadersStr.add(Lang.get("aws.service.reporting.storage"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.type"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.used.space"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.region"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.bucket"));
            } else if (hasRepository) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.name"));
                // After the name header comes one header per repository key that at least one
                // storage fills, localized from the key itself.
                storageKeys.forEach(k -> arrHeadersStr.add(Lang.get(k)));
            } else if (!storageInfoDtos.isEmpty()) {
                /* The type name header is left empty when no storage provides it. */
                String storageTypeName = storageInfoDtos.stream()
                        .filter(it -> it.getStorageTypeName() != null)
                        .findFirst()
                        .orElse(ReportStorageInfoDto.EMPTY)
                        .getStorageTypeName();
                if (storageTypeName != null) {
                    arrHeadersStr.add(storageTypeName);
                } else {
                    arrHeadersStr.add("");
                }
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.freespace"));
            }

            // The header count fixes the width of every CSV row produced for this job.
            String[] headers = arrHeadersStr.toArray(new String[0]);

            // Rows collect in a ReportJobRunCsvInfoDto. The summary row goes in first, so it
            // becomes the first data row under the headers.
            ReportJobRunCsvInfoDto reportJobRunCsvInfoDto = new ReportJobRunCsvInfoDto(headers, new ArrayList<>());
            reportJobRunCsvInfoDto.getRows().add(summaryRowData);

            // Object rows start with as many nulls as there are summary headers, that is, the
            // summary row's length minus its trailing null. This places each object name under the
            // first object header.
            int emptyLen = reportJobRunCsvInfoDto.getRows().getLast().length - 1;
            for (ReportVmInfoDto vmInfoDto : vmInfoDtos) {
                List<String> vmVal = addEmptyVal(emptyLen);

                vmVal.add(vmInfoDto.getName());
                vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.last.run"));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_AVERAGE_SPEED));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_DATA_TRANSFER_DURATION));
                vmVal.add((String) vmInfoDto.getProperties().get(LR_TOTAL_DURATION));
                if (hasBandwidthLimitSupported) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.bandwidth.limit"));
                }
                if (hasTransportModeSupported) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.transport.mode"));
                }
                if (hasVerificationBoot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_BOOT_VERIFICATION));
                } else if (hasScreenshot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_SCREENSHOT_VERIFICATION));
                }
                // Source and target paths have HTML entities unescaped before they go into the
                // CSV.
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.source")));
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.target")));
                if (hasPoints) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.points"));
                }
                if (hasBackupType) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.last.point.backup.type"));
                }
                if (hasDetectedThreats) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.detected.threats"));
                }
                if (hasBottleneck) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.bottleneck"));
                }
                // Each object row ends with the same trailing null marker as the summary row.
                vmVal.add(null);

                String[] vmRows = vmVal.toArray(new String[0]);
                reportJobRunCsvInfoDto.getRows().add(vmRows);
            }
            // add storages
            emptyLen = reportJobRunCsvInfoDto.getRows().getLast().length - 1;

            for (ReportStorageInfoDto storageInfoDto : storageInfoDtos) {
                List<String> storageList = addEmptyVal(emptyLen);
                storageList.add(storageInfoDto.getName());
                if (hasTape) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.tape.type"));
                    // The tape value is rendered with String.valueOf instead of a cast, so it need
                    // not be a String; a missing value becomes the text "null".
                    storageList.add(String.valueOf(storageInfoDto.getProperties().get("service.reporting.tape")));
                    if (hasTapeLocation) {
                        storageList.add((String) storageInfoDto.getProperties().get("service.reporting.tape.location"));
                    }
                } else if (hasAwsStorage) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.type"));
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.used"));
                    storageList.add((String) storageInfoDto.getProperties().get("aws.service.reporting.pc.region"));
                    storageList.add((String) storageInfoDto.getProperties().get("aws.service.reporting.storage.bucket"));
                } else if (hasRepository) {
                    // Cells follow storageKeys order, which is the order of the repository
                    // headers, and a storage missing a key gets a null cell.
                    storageKeys.forEach(k -> storageList.add((String) storageInfoDto.getProperties().get(k)));
                } else if (!storageInfoDtos.isEmpty()) {
                    storageList.add((String) storageInfoDto.getProperties().get("service.reporting.storage.free"));
                }
                String[] storageRows = storageList.toArray(new String[0]);
                reportJobRunCsvInfoDto.getRows().add(storageRows);
            }

            // All rows form a single record whose column count is the full header width;
            // toCsvDataDto places it at offset 0.
            List<String[]> rows = new ArrayList<>(reportJobRunCsvInfoDto.getRows());
            records.add(new ImmutablePair<>(headers.length, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Keeps the fixed key order but drops any key that no storage has a value for. If only the
     * free and used values are ever set, the result is [free, used], whatever the storage order.
     */
    private List<String> getKeysForRepository(List<ReportStorageInfoDto> storageInfoDtos) {
        List<String> storageKeys = Arrays.asList("service.reporting.storage.status", "service.reporting.storage.free",
                "service.reporting.storage.used", "service.reporting.storage.type", "service.reporting.storage.account",
                "service.reporting.storage.saving.space", "service.reporting.storage.bucket", "service.reporting.storage.container");
        return storageKeys.stream().filter(k -> storageInfoDtos.stream().anyMatch(i -> i.getProperties().get(k) != null)).collect(Collectors.toList());
    }

    /**
     * Converts one JobInfoDto into report strings. It builds a mainProps map of summary values
     * (holding only LR_STATUS when the job never ran), one ReportVmInfoDto per job object with its
     * own property map, storages resolved through per-hypervisor integrations, and site recovery
     * action and item timings.
     */
    private ReportJobInfoDto collectReportJobInfo(JobInfoDto ji, DateTimeZone clientZone)
            throws JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException {
        boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        // A site recovery run of type RUN skips the RTO check further down; any other run type is
        // treated as a test.
        boolean isRunSiteRecovery = isSiteRecovery &&
                ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());

        ReportJobInfoDto dto = new ReportJobInfoDto();
        // The prefix depends on the job's hypervisor type and is put in front of the failed,
        // stopped and skipped status keys.
        String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());

        boolean hasVmVerification = false;
        dto.setJobType(ji.getJobType());
        dto.setId(ji.getId());
        dto.setJobName(ji.getName());

        String lrFinishDate = null;
        if (ji.isHasLastRun()) {

            String lrStatus;
            // Waiting, running and OK states all show the plain success text. Failed, stopped and
            // skipped show four counts: action counts for site recovery, object counts otherwise.
            // Any other state shows the n/a text.
            switch (ji.getLrState()) {
                case WAITING_DEMAND, WAITING_SCHEDULE, RUNNING, OK ->
                        lrStatus = Lang.get("service.reporting.success");
                case FAILED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                }
                case STOPPED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }

                }
                case SKIPPED -> {
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.skipped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                }
                default -> lrStatus = Lang.get("common.na");
            }

            // The LinkedHashMap keeps insertion order. collectDataForJob reads values by key, so
            // this order does not decide the column order.
            Map<Object, Object> mainProps = new LinkedHashMap<>();

            // A missing priority becomes the localized n/a text rather than null.
            String lrJobPriority = ji.getLrJobPriority() == null ? Lang.get("common.na") :
                    String.valueOf(ji.getLrJobPriority());
            String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone),
                    LocaleUtils.getTimestampFormat3());

            // lrFinishDate is declared outside this block because the screenshot names built later
            // use it. When the job never ran it stays null.
            lrFinishDate = ji.getLrFinishDate() == null ? Lang.get("common.na") : RenderingUtils.prettyDate(
                    ji.getLrFinishDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            // The duration string comes from the run duration in milliseconds, formatted by the
            // shared report operation.
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());

            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                if (ji.isRansomwareScanAfterBackupSupported()) {
                    mainProps.put("service.reporting.ransomware.scan.status",
                            Lang.get("service.reporting.ransomware.scan.status.line",
                                    ji.getInfectedSavepointCount(),
                                    ji.getNoThreatSavepointCount(),
                                    ji.getCleanSavepointCount(),
                                    ji.getNotScannedSavepointCount()
                            )
                    );
                }
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);

                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    // if we find at least one job object with not null verification state, an appropriate table column will appear
                    if (joDto.getVerificationState() != null &&
                            !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }
                // Which key receives the job-level status depends on the verification type.
                // collectDataForJob then builds its summary verification headers from whichever
                // key is present.
                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, true);
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_BOOT_VERIFICATION, lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_SCREENSHOT_VERIFICATION, lastVerification);
                    }
                }

                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);

                String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put(LR_AVERAGE_SPEED, transferredAndAvgSpeedStr);
                mainProps.put(LR_DURATION, durationStr);

                // The bottleneck summary is added only when the last run had profiling enabled;
                // without it, the summary has no bottleneck column.
                if (ji.isLrProfilingEnabled()) {
                    mainProps.put("service.reporting.vm.bottleneck", buildBottleneckReportValueCsv(new Integer[]{
                            ji.getLrBottleneckSourcePercent(),
                            ji.getLrBottleneckSourceTransporterPercent(),
                            ji.getLrBottleneckNetworkPercent(),
                            ji.getLrBottleneckTargetTransporterPercent(),
                            ji.getLrBottleneckTargetWritePercent()
                    }));
                }
            } else {
                // Site recovery summaries carry run type, status, times and duration but no speed
                // value, so that summary cell stays null. The run type value is not read by
                // collectDataForJob.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType()) ?
                        Lang.get("service.reporting.site.recovery.run.type.run") :
                        Lang.get("service.reporting.site.recovery.run.type.test");
                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put(LR_DURATION, durationStr);

                // The priority is stored only when some action supports job priority. Otherwise
                // the key is absent and collectDataForJob drops the priority column.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions()) && lrJobPriority != null) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }

                // The RTO verdict is given only for test runs with an objective set. Type HOUR
                // with objective 2 gives 2*60*60*1000 = 7,200,000 ms; a run lasting 5,000,000 ms
                // is within it and gets the passed pattern. Any type other than HOUR is read as
                // minutes.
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
            // A job that never ran gets only a "no runs" status. hasVmVerification stays false, so
            // no screenshot folder is looked up for it.
            String lrStatus = Lang.get("service.reporting.no.runs");
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }

        List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        List<JobObjectInfoDto> jobObjects = ji.getObjects();
        // The screenshot folder is fetched only when verification columns will exist; otherwise it
        // stays null and no screenshot paths are built.
        File screenshotDir = hasVmVerification ? storageFolderService.getFolder("screenshot-data") : null;

        // The reporting integration is chosen by the job's hypervisor type after conversion to
        // CommonConstants.HvType. It supplies icon names and decides the bandwidth, transport mode
        // and template checks for every object.
        ReportingIntegration reportingIntegration = integrationLocatorService
                .getIntegrations(ReportingIntegration.class).get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));
        for (JobObjectInfoDto joDto : jobObjects) {
            Map<String, Object> properties = new LinkedHashMap<>(5);
            // Per-object summary lookup by job vid, object vid and last-run step vid; it provides
            // the source and target items used for paths, savepoints and icons.
            JobObjectSummary joSummaryDto = jobSummaryService.getSummaryInfo(ji.getVid(), joDto.getVid(), joDto.getLrStepVid());
            MappedItem sourceDto = joSummaryDto.getSource();
            MappedItem targetDto = joSummaryDto.getTarget();

            String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(joDto.getLrState());
            // Icon name and position come from the source item's vid and subtype and the object's
            // last-run state, with the integration resolving icon names.
            Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(
                    com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
                    sourceDto.getVid(), sourceDto.getSubType(), joDto.getLrState(), reportingIntegration::getIconNameFor);

            properties.put("service.reporting.vm.last.run", runStr);
            String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            String totalDurationStr = createJobReportOperation.getDurationStr(joDto.getLrTotalDuration());
            String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(
                    joDto.getLrDataTransferredUncompressed(),
                    joDto.getLrSpeed());
            String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());

            properties.put(LR_AVERAGE_SPEED, transferredAndAvgSpeedStr);
            properties.put(LR_DATA_TRANSFER_DURATION, durationStr);
            properties.put(LR_TOTAL_DURATION, totalDurationStr);

            // The bandwidth value is stored only when the integration supports it.
            // collectDataForJob shows the column when any object has the value.
            if (reportingIntegration.isBandwidthLimitSupported()) {
                properties.put("service.reporting.bandwidth.limit", bandwidthLimit);
            }
            if (reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto)) {
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes()));
            }
            // Per-object verification status is stored under the same boot or screenshot key
            // chosen at job level, and template sources are passed on to the status formatter.
            if (hasVmVerification) {
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                String verificationStr = createJobReportOperation.getVmVerificationStatus(joDto.getLrState(), joDto.getVerificationState(), true, isVmTemplate);
                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put(LR_BOOT_VERIFICATION, verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put(LR_SCREENSHOT_VERIFICATION, verificationStr);
                }
            }

            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));

            // Because && binds tighter than ||, the target's timestamp is used when it exists and
            // the object has a state, or whenever the object failed; otherwise the source's
            // timestamp is used. With a target timestamp and a null state, the source timestamp is
            // taken.
            DateTime lastSavePoint = (null != targetDto.getLastSavepointTimestamp() && null != joDto.getLrState()
                    || ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState()) ?
                    targetDto.getLastSavepointTimestamp() : sourceDto.getLastSavepointTimestamp();

            // Recovery point columns apply only to replication, backup, backup copy and file-level
            // jobs.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType()
                    || ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType() || ApiConstants.JOB_TYPE.FILE_LEVEL == ji.getJobType()) {
                String recPointsStr;
                String lastPointBackupTypeStr;
                // A point count needs both a timestamp and a positive savepoint count. For
                // example, 5 savepoints and a timestamp fill the pattern with 5 and the date in
                // the client zone; otherwise the empty and no-data texts are used.
                if (null != lastSavePoint && 0 < targetDto.getSavepointCount()) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern",
                            targetDto.getSavepointCount(),
                            RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = targetDto.getLocalizedLastSavepointBackupType();
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = Lang.get("service.reporting.no.data");
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr);
                // The target is cast to MappedItemDto to reach its parent vid. The backup type is
                // stored only when showBackupType agrees and the text is non-null.
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto) targetDto).getParentVid(), ji.getJobType());
                if (showBackupType && lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr);
                }
            }

            if (joDto.isLrProfilingEnabled()) {
                properties.put("service.reporting.vm.bottleneck", buildBottleneckReportValueCsv(joDto));
            }

            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;
            // A screenshot gets a random id, a file URL inside the screenshot folder and a display
            // name built from the source name and the run's finish date.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }

            String detectedThreatStr = null;
            // The threats text is stored only when a ransomware scan after backup is supported.
            // Zero target savepoints give the empty text; otherwise the infected savepoint count
            // fills the pattern.
            if (ji.isRansomwareScanAfterBackupSupported()) {
                detectedThreatStr = targetDto.getSavepointCount() == 0
                        ? Lang.get("service.reporting.vm.detected.threats.empty")
                        : Lang.get("service.reporting.vm.detected.threats.pattern", joDto.getInfectedSavepointCount());
                properties.put("service.reporting.vm.detected.threats", detectedThreatStr);
            }

            // The name and icon come from the summary's source item, and the run state is
            // converted into ReportVmInfoDto's own enum.
            sourceVms.add(new ReportVmInfoDto(joDto.getVid(), sourceDto.getName(), iconInfo.getOne(),
                    iconInfo.getTwo(), properties, screenshotPath, screenshotName, screenshotId, lastSavePoint,
                    DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState()), detectedThreatStr));
        }
        dto.setVmProps(sourceVms);

        Collection<StorageInfoDto> storages = ji.getStorages();
        // With no storages the list stays an immutable empty list; it is only read afterwards.
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();
        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                // Each storage is resolved through the integration of the hypervisor type decoded
                // from its vid, and null results are left out of the list.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(
                        ReportingIntegration.class).get(typeInfo.getHvType()).getReportStorageInfo(storageInfoDto);
                if (reportStoragesInfoDto != null) {
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
                }
            }
        }
        dto.setStorages(reportStoragesInfoDtos);

        Collection<SiteRecoveryActionExecutionInfo> lrActionExecutions = ji.getLrActionExecutions();
        List<ReportSiteRecoveryActionInfo> reportSiteRecoveryActionInfos = new ArrayList<>();
        // A null action collection gives an empty action list rather than null.
        if (lrActionExecutions != null) {
            for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
                String state = actionExecution.getState().name();
                String started = null;
                String finished = null;
                String duration = null;
                // Times are formatted as time of day, and each is left null when missing. A
                // duration is computed only when a finish time exists: 10:00:00 to 10:02:30 passes
                // 150,000 ms to getDurationStr.
                if (actionExecution.getStarted() != null) {
                    started = DatetimeUtils.getTimeFromDate(actionExecution.getStarted().toDate());
                }
                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    duration = createJobReportOperation.getDurationStr(
                            actionExecution.getFinished().getMillis() - actionExecution.getStarted().getMillis());
                }
                // The state is stored as a message key built from the enum name in lower case; a
                // state named FAILED gives service.reporting.site.recovery.item.status.failed.
                ReportSiteRecoveryActionInfo reportSiteRecoveryActionInfo = new ReportSiteRecoveryActionInfo()
                        .setName(SiteRecoveryActionUtils.getActionName(actionExecution.getActionType()).toString())
                        .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                        .setStarted(started)
                        .setFinished(finished)
                        .setDuration(duration);
                List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions = actionExecution.getActionItemExecutions();
                if (actionItemExecutions != null) {
                    List<ReportSiteRecoveryActionItemInfo> reportSiteRecoveryActionItemInfos = new ArrayList<>(actionItemExecutions.size());
                    for (SiteRecoveryActionItemExecutionInfo actionItemExecution : actionItemExecutions) {
                        // The action's variables are reused for its items. This does not change
                        // the action info, which received its values before the loop.
                        state = actionItemExecution.getState().name();
                        started = null;
                        finished = null;
                        duration = null;
                        if (actionItemExecution.getStarted() != null) {
                            started = DatetimeUtils.getTimeFromDate(actionItemExecution.getStarted().toDate());
                        }
                        if (actionItemExecution.getFinished() != null) {
                            finished = DatetimeUtils.getTimeFromDate(actionItemExecution.getFinished().toDate());
                            duration = createJobReportOperation.getDurationStr(
                                    actionItemExecution.getFinished().getMillis() - actionItemExecution.getStarted().getMillis());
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
        dto.setActionProps(reportSiteRecoveryActionInfos);
        return dto;
    }

    /**
     * Builds the single summary row for a group and pads it into CSV records with the header row
     * first.
     */
    private ReportCsvSourceDataDto collectInternalSummaryDataForGroup(GroupInfoDto groupInfoDto)
            throws ReportingServiceException {
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectSummaryDataForGroup(groupInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Each column is a header and value pair: the last-run text, then a count for each job type
     * and hypervisor pair with a positive count, then the source VM total.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectSummaryDataForGroup(GroupInfoDto groupInfoDto)
            throws ReportingServiceException {
        try {
            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();
            List<String> headersStr = new ArrayList<>();
            List<String> datas = new ArrayList<>();

            // Create headers
            headersStr.add(Lang.get("service.reporting.job.run.header.group.job.last.run.info"));
            datas.add(String.valueOf(getLastRunStatus(groupInfoDto)));

            Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = groupInfoDto.getJobCount();
            // Job type is the outer loop and hypervisor the inner one, so columns follow the order
            // fixed by GroupInfoDto for both.
            for (ApiConstants.JOB_TYPE jobType : GroupInfoDto.orderedJobTypeValues()) {
                for (ApiConstants.HvType hvType : GroupInfoDto.orderedHyTypeValues()) {
                    Map<ApiConstants.JOB_TYPE, Integer> perJobTypeMap = jobCountMap.get(hvType);
                    Integer count = perJobTypeMap.get(jobType);
                    if (count != null && count > 0) {
                        String key = CreateJobReportOperation.buildJobTypeHvKey(jobType, hvType);
                        // A pair for which buildJobTypeHvKey returns no key is skipped, along with
                        // its count.
                        if (key != null) {
                            headersStr.add(Lang.get(key));
                            datas.add(String.valueOf(count));
                        }
                    }
                }
            }

            headersStr.add(Lang.get("service.reporting.group.source.vms"));
            // VMs and VM templates are counted together: 10 VMs and 2 templates give "12".
            datas.add(String.valueOf(groupInfoDto.getVmCount() + groupInfoDto.getVmTemplateCount()));
            String[] headers = headersStr.toArray(new String[0]);
            String[] summary = datas.toArray(new String[0]);
            List<String[]> rows = new ArrayList<>();
            rows.add(summary);

            // The row has no trailing null and its length equals the header count, so toCsvRow
            // copies it unchanged.
            records.add(new ImmutablePair<>(headers.length, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Summarizes a group's last run as localized text. When only one kind of result is present, an
     * "all" message is used; mixed counts are joined instead.
     */
    private String getLastRunStatus(GroupInfoDto gi) {
        StringBuilder lastRunStatusStr = new StringBuilder();
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk();
            int lastRunFailed = gi.getLrJobFailed();
            int lastRunStopped = gi.getLrJobStopped();
            int lastRunSkipped = gi.getLrJobSkipped();

            String separator = ", ";

            // Each single-kind case requires that count to be positive and the other three to be
            // zero.
            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            } else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0 && lastRunSkipped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
            } else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunSkipped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));
            } else if (lastRunSkipped > 0 && lastRunOK == 0 && lastRunFailed == 0 && lastRunStopped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_SKIPPED", lastRunSkipped));
            } else {
                // Mixed counts are joined with ", " in the order failed, stopped, OK, skipped.
                // Failed 1, OK 3 and skipped 2 give the failed text, ", ", the OK text, ", ", then
                // the skipped text. Failed appends its separator right away because, outside the
                // single-kind cases, another part always follows it.
                if (lastRunFailed > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    lastRunStatusStr.append(separator);
                }

                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }

                if (lastRunOK > 0) {
                    if (lastRunStopped > 0) {
                        lastRunStatusStr.append(separator);
                    }
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_OK", lastRunOK));
                }

                if (lastRunSkipped > 0) {
                    if (lastRunStopped > 0 || lastRunOK > 0) {
                        lastRunStatusStr.append(separator);
                    }
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_SKIPPED", lastRunSkipped));
                }
            }
        } else {
            // A group with no last run gets its own message and never reaches the n/a fallback.
            lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN5_1"));
        }

        // A group that has a last run but all four counts zero appends nothing, so it gets the n/a
        // text.
        return !lastRunStatusStr.isEmpty() ? lastRunStatusStr.toString() : Lang.get("common.na");
    }

    /**
     * Flattens records into CSV rows of the full header width. Each record's rows are shifted
     * right by the column counts of earlier records, and the header row is put first. Each builder
     * here adds a single record, so the offset stays 0.
     */
    private ReportCsvSourceDataDto toCsvDataDto(ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport) {
        String[] headers = dataToExport.getOne();
        List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();
        List<String[]> records = new ArrayList<>();

        int offset = 0;
        for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
            List<String[]> toCsvRows = columnCountAndRows.getTwo();
            for (String[] row : toCsvRows) {
                String[] csvRow = toCsvRow(row, headers.length, offset);
                records.add(csvRow);
            }
            offset += columnCountAndRows.getOne();
        }

        // The headers are inserted at index 0 after the loop, so they head the data rows.
        records.addFirst(headers);

        return new ReportCsvSourceDataDto(records);
    }

    /**
     * Public helper that creates the group zip file in the report-data folder. Its name comes from
     * the group file pattern and the given time, and createUniqueFile is called with the .zip
     * suffix.
     */
    public File createZipFile(DateTime dateTime) throws IOException, StorageFolderServiceException {
        String title = Lang.get("service.reporting.group.file.pattern",
                RenderingUtils.prettyDateEn(dateTime, LocaleUtils.getTimestampFormat7En())
        );
        String fileName = RenderingUtils.renderFilename(title, "_");
        File targetDir = storageFolderService.getFolder("report-data");
        return CommonUtils.createUniqueFile(targetDir, fileName, ".zip");
    }

    /**
     * Copies value[0..L-2] into columns offset..offset+L-2 and puts value's last element in the
     * last column; all other cells stay null. With N=5, offset 0 and [x, y, z], the result is [x,
     * y, null, null, z]. A row already N long is copied unchanged.
     */
    private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
        String[] csvRow = new String[numOfColumn];
        for (int i = 0; i < numOfColumn; i++) {
            if (i >= offset && i < value.length + offset - 1) {
                csvRow[i] = value[i - offset];
            } else if (i == numOfColumn - 1) {
                csvRow[i] = value[value.length - 1];
            }
        }
        return csvRow;
    }

    /**
     * Returns a mutable list of len nulls so that the caller can append the row's own cells after
     * the padding.
     */
    private List<String> addEmptyVal(int len) {
        List<String> arrRsl = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            arrRsl.add(null);
        }
        return arrRsl;
    }

    /**
     * Returns a new list in the original order with every REAL_TIME_REPLICATION entry removed; the
     * input list is not changed.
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
     * Gathers the object's five bottleneck percentages in the order the label keys expect.
     */
    private String buildBottleneckReportValueCsv(JobObjectInfoDto joDto) {
        return buildBottleneckReportValueCsv(new Integer[]{
                joDto.getLrBottleneckSourcePercent(),
                joDto.getLrBottleneckSourceTransporterPercent(),
                joDto.getLrBottleneckNetworkPercent(),
                joDto.getLrBottleneckTargetTransporterPercent(),
                joDto.getLrBottleneckTargetWritePercent()
        });
    }

    private String buildBottleneckReportValueCsv(Integer[] values) {
        // Order must match the indexes of the values array
        String[] labelKeys = new String[]{
                "service.reporting.vm.bottleneck.source.read",
                "service.reporting.vm.bottleneck.source.transporter",
                "service.reporting.vm.bottleneck.network",
                "service.reporting.vm.bottleneck.target.transporter",
                "service.reporting.vm.bottleneck.target.write"
        };

        // Each value becomes "<label>: <cell>", and the parts are joined with ", ". A null value
        // gives the no-data text, -1 gives the not-applicable text, and anything else gives the
        // number followed by a percent sign. [40, null, -1, 10, 5] yields five parts, the first
        // being the source-read label followed by ": 40%".
        StringBuilder sb = new StringBuilder();
        String noData = Lang.get("service.reporting.vm.bottleneck.no.data");
        String notApplicable = Lang.get("service.reporting.vm.bottleneck.not.applicable");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String cell;
            if (values[i] == null) {
                cell = noData;
            } else if (values[i] == -1) {
                cell = notApplicable;
            } else {
                cell = values[i] + "%";
            }
            sb.append(Lang.get(labelKeys[i])).append(": ").append(cell);
        }

        return sb.toString();
    }
}
