/*
 * Builds the read-only views of jobs that callers display: per-group rollups, per-job detail with
 * current and last run, data-copy charts, savepoint listings, job lists and daily speed
 * statistics. Group and job requests both pick a (current run, last run) pair for each job and
 * pass it to collect with a fresh SummaryContext. The pair comes either from the two latest
 * executions or from the executions inside a requested time window. collect fills a JobInfoDto and
 * records in that context the storage vids and transporter ids the job touches; only after all
 * jobs are done are those sets turned into StorageInfoDto and TransporterInfoDto objects by
 * resolveStorage and resolveTransporters. Most public entry points run in read-only transactions,
 * pass their entity through gr.reattach, and wrap any Throwable in JobSummaryServiceException.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.DataCopyReportDto;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.JobProcessInfoDto;
import com.company.product.api.services.job.summary.dto.JobProcessLogicalStepDto;
import com.company.product.api.services.job.summary.dto.JobShortInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.ListSavepointsRequest;
import com.company.product.api.services.job.summary.dto.ListSavepointsResponse;
import com.company.product.api.services.job.summary.dto.LogicalStepDto;
import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.api.services.job.summary.dto.SubgroupInfoDto;
import com.company.product.api.services.job.summary.dto.TransporterInfoDto;
import com.company.product.api.services.job.summary.dto.logicalsteps.JobLogicalStepInfoDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.integration.ransomwarescan.service.ActivityRansomwareScanService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.RealtimeReplicationAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.operation.GetLogicalStepsOperation;
import com.company.product.services.job.summary.facade.operation.GetProcessedVmsOperation;
import com.company.product.services.job.summary.facade.operation.RenderJobExecutionRetentionPolicyOperation;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.GroupChartCalculationService;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.ransomware.run.RansomwareScanConstants;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.dto.RansomwareScanInfo;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.TimeZoneIds;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;

/**
 * Spring service whose only fields are injected collaborators and a static Gson, so all
 * per-request state (status, counters, used storages and transporters) lives in locals, DTOs and
 * the SummaryContext objects created inside each call.
 */
@Service
public class JobSummaryService {

    @Autowired
    private JobService jobService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private GroupService groupService;

    /**
     * Generic entity access used throughout for reattaching inputs, lookups by id or vid,
     * attribute queries and instance counts.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private GroupChartCalculationService groupChartCalculationService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobObjectSummaryService jobObjectSummaryService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Receives the errors of lookups that are tolerated, such as tape, savepoint, action-name and
     * count failures, so that a summary can still be returned.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Direct queries used here for skipped-item counts, source object field rows, speed history
     * and filtered job lists.
     */
    @Autowired
    private JobSummaryDao jobSummaryDao;

    @Autowired
    private GetProcessedVmsOperation getProcessedVmsOperation;

    @Autowired
    private RenderJobExecutionRetentionPolicyOperation renderJobExecutionRetentionPolicyOperation;

    @Autowired
    private GetLogicalStepsOperation getLogicalStepsOperation;

    @Autowired
    private LicensingJobStatusService licensingJobStatusService;

    /**
     * Read for the SaaS deprecation flag (default true) and the encryption-warning setting
     * (default false) while building job summaries.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private ActivityRansomwareScanService activityRansomwareScanService;

    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    /**
     * Parses the JSON details stored with running ransomware-scan activities into
     * RunRansomwareScanRequest so that their job ids can be read.
     */
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Group summary that keeps real-time replication jobs; it is the ignoreRealtime = false case
     * of getGroupInfoForReport.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfo(@N Group group, DateTimeZone clientZone, boolean collectAllChildJobs, @N DateTime startDate, @N DateTime finishDate) throws JobSummaryServiceException {
        return getGroupInfoForReport(group, clientZone, collectAllChildJobs, startDate, finishDate, false);
    }

    /**
     * Rolls up every job under a group, or every job when the group is null, into one
     * GroupInfoDto. Each job is summarized by collect in group mode, its counters, sizes and
     * last-run outcomes are added to the dto, and its status is merged into the group status.
     * Storages and transporters gathered from all jobs are resolved once at the end, and subgroup
     * rollups are built for the direct children of the requested group.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfoForReport(@N Group input, DateTimeZone clientZone, boolean collectAllChildJobs, @N DateTime startDate, @N DateTime finishDate, boolean ignoreRealtime) throws JobSummaryServiceException {
        try {
            input = gr.reattach(input);
            // Both bounds must be present; a single null date falls back to the live view based on
            // the two latest executions.
            boolean historyMode = startDate != null && finishDate != null;

            Group group = input;
            GroupInfoDto dto = new GroupInfoDto();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<Job> jobs;
            List<Group> groups;

            // The code treats a null group as the root, which covers every job and group
            // regardless of nesting.
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
                groups = gr.getAllSortedByName(Group.class);

                dto.setId(GroupInfoDto.ROOT_GROUP).setVid(null);
            } else {
                // getByGroup supplies the groups below this one; the group itself is appended so
                // that jobs placed directly in it are loaded too.
                groups = groupService.getByGroup(group, true);
                groups.add(group); // inserting self group

                jobs = jobService.getAllInGroupsSortedByName(groups);

                dto.setName(group.getName()).setId(group.getId()).setVid(InventoryTypeService.toVid(group));
            }

            // Jobs the caller may not view are dropped before any counting, so they add neither to
            // totals nor to the status.
            jobs = filterJobsByPermissions(jobs);

            jobs = ignoreRealtimeReplicationJob(jobs, ignoreRealtime);

            // GRAY is the weakest status and an empty group is GREEN; with jobs present, the first
            // enabled GREEN job lifts GRAY to GREEN and later jobs can only make it worse, as
            // traced at the merge below.
            GroupInfoDto.STATUS globalStatus = jobs.isEmpty() ? GroupInfoDto.STATUS.GREEN : GroupInfoDto.STATUS.GRAY;
            Map<Long, List<JobInfoDto>> groupToJobs = new HashMap<>(10);
            Set<String> usedStorageVids = new HashSet<>(5);
            Set<Long> usedSourceTransporterIds = new HashSet<>(5);
            Set<Long> usedTargetTransporterIds = new HashSet<>(5);
            Set<Long> usedProxyTransporterIds = new HashSet<>(5);
            // Filled by index inside the loop, so position i holds the id of jobs.get(i).
            Long[] childJobIds = new Long[jobs.size()];

            // Starts true only for an empty job list; otherwise it turns true below as soon as one
            // job reports itself enabled.
            dto.setEnabled(jobs.isEmpty());

            // Allocated size is shown only when every job's hypervisor integration reports it; one
            // job without it switches the whole group to NO_DATA and per-job allocated sizes are
            // then not added. An empty job list counts as showing it.
            boolean isShowSourcesAllocatedSize = isShowSourcesAllocatedSize(jobs);
            if (!isShowSourcesAllocatedSize) {
                dto.setSourcesAllocatedSize(CommonConstants.NO_DATA);
            }

            // lookups shared by all jobs of this call
            Set<Long> ransomwareScanningJobIds = getRansomwareScanningJobIds();
            // Keyed by the "hvType/type" string of jobTypeKey, these maps let getTotalJobSameType
            // and isRansomwareScanAfterBackupEnabled compute each value once per type pair for the
            // whole call; the scanning job id set above is likewise fetched once rather than per
            // job.
            Map<String, Integer> sameJobTypeCounts = new HashMap<>();
            Map<String, Boolean> ransomwareScanAfterBackupEnabled = new HashMap<>();

            for (int i = 0; i < jobs.size(); i++) {
                Job job = jobs.get(i);

                if (ignoreRealtime && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    continue;
                }

                // A fresh context per job, with group mode on, gathers only that job's storages
                // and transporters, which are merged into the call-wide sets at the end of the
                // iteration.
                SummaryContext summaryContext = new SummaryContext(true, clientZone, now);

                summaryContext.setRansomwareScanningJobIds(ransomwareScanningJobIds);
                summaryContext.setSameJobTypeCounts(sameJobTypeCounts);
                summaryContext.setRansomwareScanAfterBackupEnabled(ransomwareScanAfterBackupEnabled);

                JobInfoDto recentJobInfoDto;
                childJobIds[i] = job.getId();
                // Summaries are bucketed by the id of the job's own group, with null as the key
                // for jobs outside any group; the buckets later drive the immediate child ids and
                // the subgroup rollups, and keep the name order of the job list.
                List<JobInfoDto> jobInfoList = groupToJobs.computeIfAbsent(job.getGroup() == null ? null : job.getGroup().getId(), k -> new ArrayList<>(10));
                // Only the latest execution inside the window decides the summary; earlier ones in
                // the window are ignored.
                if (historyMode) {
                    List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);
                    if (jobExecutions.isEmpty()) {
                        //empty dto
                        recentJobInfoDto = collect(job, null, null, summaryContext);
                    } else {
                        //get last one. Ignore other.
                        JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                        boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                        boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());
                        // Pick in history mode: a just-created execution gives no run info at all;
                        // a running one becomes the current run with the execution before it, if
                        // any, as the last run; a terminal one is the last run with no current
                        // run. For example [A succeeded, B running] gives current B and last A.
                        if (isRecentJustCreated) {
                            recentJobInfoDto = collect(job, null, null, summaryContext);
                        } else if (!isRecentTerminal) {
                            // do not count running state in the current history.
                            JobExecution beforeRecentExecution = (jobExecutions.size() > 1) ? jobExecutions.get(jobExecutions.size() - 2) : null;
                            recentJobInfoDto = collect(job, recentExecution, beforeRecentExecution, summaryContext);
                        } else {
                            recentJobInfoDto = collect(job, null, recentExecution, summaryContext);
                        }
                    }
                    //insert in order.
                    jobInfoList.add(recentJobInfoDto);
                } else {
                    // Live mode: getTwoLastExecutions already separates a running execution from
                    // the latest finished one.
                    Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                    recentJobInfoDto = collect(job, recentExecutions.getOne(), recentExecutions.getTwo(), summaryContext);
                    jobInfoList.add(recentJobInfoDto);
                }

                // Merge for enabled jobs only: RED always wins and sticks, YELLOW replaces GREEN
                // or GRAY, GREEN only replaces GRAY, and a GRAY job changes nothing. Job statuses
                // GREEN, YELLOW, GREEN leave the group YELLOW; one RED job makes it RED whatever
                // follows.
                if (recentJobInfoDto.isEnabled()) {
                    switch (recentJobInfoDto.getStatus()) {
                        case GREEN: {
                            if (globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.GREEN;
                            } else {
                                // no action
                            }
                            break;
                        }
                        case YELLOW: {
                            if (globalStatus == GroupInfoDto.STATUS.GREEN || globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.YELLOW;
                            }
                            break;
                        }
                        case RED: {
                            globalStatus = GroupInfoDto.STATUS.RED;
                            break;
                        }
                        default: {
                            // do nothing
                            break;
                        }
                    }
                }

                if (recentJobInfoDto.isEnabled()) {
                    dto.setEnabled(true);
                }


                // VM, template and disk counts are summed for every job, enabled or not, unlike
                // the last-run counters below.
                dto.incrementVmCount(recentJobInfoDto.getVmCount());
                dto.incrementVmTemplateCount(recentJobInfoDto.getVmTemplateCount());
                dto.incrementDiskCount(recentJobInfoDto.getDiskCount());
                if (recentJobInfoDto.isEnabled()) {
                    dto.incrementJobCountEnabled();
                }

                if (recentJobInfoDto.isLicensed()) {
                    dto.incrementJobCountLicensed();
                }
                //count different types
                updateJobTypeCounters(dto, job, recentJobInfoDto);

                // Sources size is always added; allocated size only when every job supports it,
                // per the check before the loop.
                dto.incSourcesSize(recentJobInfoDto.getSourcesSize());

                if (isShowSourcesAllocatedSize) {
                    dto.incSourcesAllocatedSize(recentJobInfoDto.getSourcesAllocatedSize());
                }

                // A running job adds one to the running-job count and its planned VM count to the
                // running-VM count.
                if (JobInfoDto.STATE.RUNNING.equals(recentJobInfoDto.getCrState())) {
                    dto.incrementCrJobRunningCount().incrementCrVmRunningCount(recentJobInfoDto.getCrVmPlanned());
                }

                // Last-run counters and bottleneck accumulation consider only enabled jobs with a
                // last run; each such job adds 1 to the counter matching its last-run state, or to
                // none when the state is another one.
                if (recentJobInfoDto.isHasLastRun() && recentJobInfoDto.isEnabled()) {
                    dto.setHasLastRun(true)
                            .incrementLrJobOkCount(JobInfoDto.STATE.OK.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                            .incrementLrJobFailedCount(JobInfoDto.STATE.FAILED.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                            .incrementLrJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                            .incrementLrJobSkippedCount(JobInfoDto.STATE.SKIPPED.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                            .accumulateLrBottleneck(recentJobInfoDto);
                }

                // collecting
                usedStorageVids.addAll(summaryContext.getUsedStorages());
                // The sets drop duplicates, so a storage or transporter used by several jobs is
                // resolved and reported once.
                usedSourceTransporterIds.addAll(summaryContext.getUsedSourceTransporters());
                usedTargetTransporterIds.addAll(summaryContext.getUsedTargetTransporters());
                usedProxyTransporterIds.addAll(summaryContext.getUsedProxyTransporters());
            }

            // resolving storage
            Collection<StorageInfoDto> storages = resolveStorage(usedStorageVids);

            // resolving custom storage dtos
            Collection<StorageInfoDto> customStorages = resolveCustomStorages(jobs);
            // Integration-specific storages are appended to the resolved ones, which relies on
            // resolveStorage returning a list that accepts additions.
            storages.addAll(customStorages);

            dto.setStorages(storages);

            // resolve transporters
            dto.setTransporters(resolveTransporters(usedSourceTransporterIds, usedTargetTransporterIds, usedProxyTransporterIds));

            // Must run after the loop, since accumulateLrBottleneck has been collecting across all
            // jobs.
            dto.finalizeLrBottleneck();
            dto.setStatus(globalStatus);

            // child job ids - setting
            Long[] immediateChildJobIds;
            // With collectAllChildJobs the immediate ids equal all ids; otherwise only jobs whose
            // own group is the requested group, or that have no group when the root was requested,
            // are listed.
            if (collectAllChildJobs) {
                immediateChildJobIds = childJobIds;
            } else {
                List<JobInfoDto> list = groupToJobs.get(group == null ? null : group.getId());
                if (list != null) {
                    immediateChildJobIds = new Long[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        immediateChildJobIds[i] = list.get(i).getId();
                    }
                } else {
                    immediateChildJobIds = new Long[0];
                }
            }

            // childJobIds always lists every job under the group, in loop order.
            dto.setChildJobIds(childJobIds);
            dto.setImmediateChildJobIds(immediateChildJobIds);

            // child groups
            for (Group childGroup : groups) {
                // Only direct children of the requested group get a subgroup rollup; for the root
                // that means groups with no parent.
                if ((group == null && childGroup.getGroup() == null) || (group != null && childGroup.getGroup() != null && group.getId().equals(childGroup.getGroup().getId()))) {
                    // top level group
                } else {
                    // not top level group
                    continue;
                }

                // A subgroup's job list is its own bucket plus the buckets of all groups nested
                // anywhere below it, found by collectJobs walking parent chains.
                List<JobInfoDto> childJobs = new ArrayList<>(5);
                // adding first level
                if (groupToJobs.containsKey(childGroup.getId())) {
                    childJobs.addAll(groupToJobs.get(childGroup.getId()));
                }
                // add all childs
                collectJobs(childGroup, groupToJobs, childJobs);
                SubgroupInfoDto infoDto = new SubgroupInfoDto()
                        .setName(childGroup.getName())
                        .setJobCount(childJobs.size())
                        .setId(childGroup.getId());

                // Same merge rule as the group status above, applied to the subgroup's jobs; a
                // subgroup without jobs is GREEN.
                GroupInfoDto.STATUS subgroupStatus = childJobs.isEmpty() ? GroupInfoDto.STATUS.GREEN : GroupInfoDto.STATUS.GRAY;
                for (JobInfoDto jid : childJobs) {
                    infoDto.incVmCount(jid.getVmCount());
                    infoDto.incJobRunningCount(JobInfoDto.STATE.RUNNING.equals(jid.getCrState()) ? 1 : 0);

                    if (jid.isHasLastRun() && jid.isEnabled()) {
                        infoDto.setHasLastRun(true)
                                .incJobFailedCount(JobInfoDto.STATE.FAILED.equals(jid.getLrState()) ? 1 : 0)
                                .incJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(jid.getLrState()) ? 1 : 0)
                                .incJobSkippedCount(JobInfoDto.STATE.SKIPPED.equals(jid.getLrState()) ? 1 : 0);
                    }
                    // prepare status
                    if (jid.isEnabled()) {
                        switch (jid.getStatus()) {
                            case GREEN: {
                                if (subgroupStatus == GroupInfoDto.STATUS.GRAY) {
                                    subgroupStatus = GroupInfoDto.STATUS.GREEN;
                                } else {
                                    // no action
                                }
                                break;
                            }
                            case YELLOW: {
                                if (subgroupStatus == GroupInfoDto.STATUS.GREEN || subgroupStatus == GroupInfoDto.STATUS.GRAY) {
                                    subgroupStatus = GroupInfoDto.STATUS.YELLOW;
                                }
                                break;
                            }
                            case RED: {
                                subgroupStatus = GroupInfoDto.STATUS.RED;
                                break;
                            }
                            default: {
                                // do nothing
                                break;
                            }
                        }
                    }
                }
                infoDto.setStatus(subgroupStatus);
            }

            return dto;
        } catch (Throwable t) {
            // Any failure, including unchecked ones such as FeatureNotSupportedException from the
            // type counters, reaches the caller as JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Returns the caller's list itself when ignoreRealtime is false; otherwise a new list without
     * REAL_TIME_REPLICATION jobs.
     */
    private List<Job> ignoreRealtimeReplicationJob(final List<Job> jobListAll, final boolean ignoreRealtime) {
        if (!ignoreRealtime) {
            return jobListAll;
        }
        List<Job> result = new ArrayList<>();
        for (Job job : jobListAll) {
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                continue;
            }
            result.add(job);
        }
        return result;
    }

    /**
     * True only if every job's integration, looked up by the job's hypervisor type, reports an
     * allocated size; it stops at the first job that does not. An empty list gives true.
     */
    private boolean isShowSourcesAllocatedSize(List<Job> jobs) {
        for (Job job : jobs) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());
            boolean hasAllocatedSize = integration.hasAllocatedSize(job);
            if (!hasAllocatedSize) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the job to the per-type counters of the group dto. BACKUP, BACKUP_COPY and FILE_LEVEL
     * jobs also merge their per-hypervisor backup and root-disk counts collected by
     * processBackupStorageInfo; the other listed types only bump the counter. Any type not listed
     * throws FeatureNotSupportedException, so a new job type needs a case here or group summaries
     * fail.
     */
    private void updateJobTypeCounters(GroupInfoDto dto, Job job, JobInfoDto recentJobInfoDto) {


        ApiConstants.HvType jobHvType = convertTo(ApiConstants.HvType.class, job.getHvType());
        ApiConstants.JOB_TYPE jobType = convertTo(ApiConstants.JOB_TYPE.class, job.getType());
        switch (job.getType()) {

            case BACKUP:
            case BACKUP_COPY:
            case FILE_LEVEL:
                dto.incrementJobCountForType(jobType, jobHvType);
                dto.accountBackupCount(recentJobInfoDto.getHvTypeBackupCount());
                dto.accountBackupHasRootDiskCount(recentJobInfoDto.getHvTypeBackupHasRootDiskCount());
                break;
            case REPLICATION:
            case RECOVERY_VMS:
            case REAL_TIME_REPLICATION:
            case RECOVERY_VMS_FROM_TAPE:
            case RECOVERY_BACKUPS_FROM_TAPE:
            case REPLICA_FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case FLASH_BOOT:
            case SITE_RECOVERY:
            case RECOVERY_ORACLE_DATABASE:
                dto.incrementJobCountForType(jobType, jobHvType);
                break;
            default: {
                throw new FeatureNotSupportedException("unknown job type " + job.getType());
            }
        }
    }

    /**
     * Groups jobs by hypervisor type so that each integration's collectCustomStorages is called
     * once with all of its jobs; a null result from an integration adds nothing. The HashMap
     * iteration decides the order of the result.
     */
    private Collection<StorageInfoDto> resolveCustomStorages(List<Job> jobs) throws JobSummaryServiceException {
        Map<CommonConstants.HvType, List<Job>> hvTypeJobsMap = new HashMap<>(4);
        for (Job job : jobs) {
            CommonConstants.HvType hvType = job.getHvType();
            if (!hvTypeJobsMap.containsKey(hvType)) {
                hvTypeJobsMap.put(hvType, new ArrayList<>());
            }
            hvTypeJobsMap.get(hvType).add(job);
        }
        Collection<StorageInfoDto> result = new ArrayList<>();
        for (CommonConstants.HvType hvType : hvTypeJobsMap.keySet()) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
            Collection<StorageInfoDto> partialResult = integration.collectCustomStorages(hvTypeJobsMap.get(hvType));
            if (partialResult != null) {
                result.addAll(partialResult);
            }
        }
        return result;
    }

    /**
     * Returns summaries for one job. History mode gives one entry per finished execution inside
     * the window, or one empty entry when the window has none; a valid jobExecutionId gives one
     * entry for that execution; otherwise one entry is built from the two latest executions. Every
     * entry goes through the single-job path, so it carries per-object rows, storages and
     * transporters.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobInfoDto> getJobInfo(Job job, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate, @N Long jobExecutionId) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            boolean historyMode = startDate != null && finishDate != null;

            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<JobInfoDto> jobInfoList;
            if (historyMode) {
                List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);
                jobInfoList = new ArrayList<>(jobExecutions.size());
                if (jobExecutions.isEmpty()) {
                    //empty dto
                    JobInfoDto dto = createJobInfoFor(job, clientZone, null, null, now);
                    jobInfoList.add(dto);
                } else {
                    //get last one. Ignore other.
                    JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                    boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                    boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());

                    // Only the newest execution is checked: if it is just created or still running
                    // it is dropped, and each remaining execution is reported as a last run. For
                    // [A succeeded, B failed, C running] the result has two entries, for A and B.
                    if (isRecentJustCreated || !isRecentTerminal) {
                        jobExecutions.remove(jobExecutions.size() - 1); // do not count running state in the current history.
                    }
                    for (JobExecution je : jobExecutions) {
                        JobInfoDto dto = createJobInfoFor(job, clientZone, null, je, now);
                        jobInfoList.add(dto);
                    }
                }
            } else {
                // The explicit execution applies only for a valid id; otherwise the live pair is
                // used.
                if (ValidationUtils.isValidId(jobExecutionId)) {
                    jobInfoList = new ArrayList<>(1);
                    JobInfoDto dto = null;
                    JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                    // An unknown execution id yields a summary with no current or last run rather
                    // than an error.
                    if (jobExecution == null) {
                        dto = (createJobInfoFor(job, clientZone, null, null, now));
                    } else {
                        boolean isCurrentTerminal = JobExecution.STATE.isTerminal(jobExecution.getState());
                        boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(jobExecution.getState());
                        // Running means neither terminal nor just created; a running execution
                        // becomes the current run, and anything else, a just-created one included,
                        // is passed as the last run.
                        boolean isRunning = !isCurrentTerminal && !isCurrentJustCreated;
                        if (isRunning) {
                            dto = (createJobInfoFor(job, clientZone, jobExecution, null, now));
                        } else {
                            dto = (createJobInfoFor(job, clientZone, null, jobExecution, now));
                        }
                    }
                    jobInfoList.add(dto);
                } else {
                    jobInfoList = new ArrayList<>(1);
                    Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                    JobInfoDto jobInfoDto = createJobInfoFor(job, clientZone, recentExecutions.getOne(), recentExecutions.getTwo(), now);
                    jobInfoList.add(jobInfoDto);
                }
            }
            return jobInfoList;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Lightweight status of one job from its two latest executions; it reads only run state and VM
     * counts, not objects, storages or transporters.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobShortInfoDto getJobShortInfo(Job job) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);

            Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
            return createJobShortInfoFor(job, recentExecutions.getOne(), recentExecutions.getTwo());
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Chart data for one job. When live data is asked for and the job is running with live
     * statistics available, the live report path is used; otherwise the chart shows the job's
     * stored run observations with all progress flags false.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getJobDataCopyReports(Job job, DateTimeZone clientZone, boolean useLiveDataIfExist) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);

            if (useLiveDataIfExist && jobExecutionService.isRunningNow(job)) {
                LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                if (jobRunStatistics != null) {
                    return calculateLiveDataCopyReport(jobRunStatistics, job, clientZone);
                }
            }
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            List<JobSummaryObservation> list = job.getStatistics().getRunObservations();
            // Keeps at most the last 7 run observations: with 10 observations the loop covers
            // indexes 3 to 9, with 4 it covers all of them.
            int start = list.size() > 7 ? list.size() - 7 : 0;
            int listSize = list.size();
            for (int i = start; i < listSize; i++) {
                JobSummaryObservation obs = list.get(i);
                transferredDataReports.add(new ObservationDto(obs.getTarget().withZone(clientZone), obs.getDataTransferredUncompressed(), obs.getDataTransferred(), obs.getEvents(), obs.getSampleCount(), obs.getId()));
                averageSpeedReports.add(new ObservationDto(obs.getTarget().withZone(clientZone), obs.getSpeed(), obs.getEvents(), obs.getSampleCount(), obs.getId()));
            }
            return new DataCopyReportDto()
                    .setVid(InventoryTypeService.toVid(job))
                    .setDataCopyStarting(false)
                    .setDataCopyInProgress(false)
                    .setDataCopyFinished(false)
                    .setDailyMode(false)
                    .setTransferredDataReports(transferredDataReports)
                    .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Live chart for one job. Once data copy has finished only the final report is shown; before
     * that the last 40 live reports are used, for example reports 10 to 49 of 50. Bottleneck
     * percentages are added only when profiling is on and the live statistics carry a current
     * bottleneck.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(LiveJobRunStatisticsInfo jobRunStatistics, Job job, DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
        List<JobDataCopyReport> list;
        if (jobRunStatistics.isDataCopyFinished()) {
            list = new ArrayList<>(1);
            list.add(jobRunStatistics.getFinalJobDataCopyReport());
        } else {
            list = jobRunStatistics.getJobLiveDataCopyReports();
        }
        int start = list.size() > 40 ? list.size() - 40 : 0;
        int listSize = list.size();
        for (int i = start; i < listSize; i++) {
            JobDataCopyReport jobDataCopyReport = list.get(i);
            transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                    jobDataCopyReport.getTotalDataCopiedUncompressed(),
                    jobDataCopyReport.getTotalDataCopied()));
            averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                    jobDataCopyReport.getAverageSpeed()));
        }

        DataCopyReportDto dto = new DataCopyReportDto()
                .setVid(InventoryTypeService.toVid(job))
                .setDataCopyStarting(jobRunStatistics.isDataCopyStarting())
                .setDataCopyInProgress(jobRunStatistics.isDataCopyInProgress())
                .setDataCopyFinished(jobRunStatistics.isDataCopyFinished())
                .setDailyMode(false)
                .setTransferredDataReports(transferredDataReports)
                .setAverageSpeedReports(averageSpeedReports)
                .setJobStartTime(jobRunStatistics.getJobStarted())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setFromBackup(job.getFromBackup());

        // Boolean.TRUE.equals treats a null profiling flag as off.
        boolean profilingEnabled = Boolean.TRUE.equals(job.getJobOptions().isProfilingEnabled());
        dto.setProfilingEnabled(profilingEnabled);
        BottleneckStageStats live = jobRunStatistics.getCurrentBottleneck();
        if (profilingEnabled && live != null) {
            dto.setBottleneckSourcePercent(live.getSourcePercent())
                    .setBottleneckSourceTransporterPercent(live.getSourceTransporterPercent())
                    .setBottleneckNetworkPercent(live.getNetworkPercent())
                    .setBottleneckTargetTransporterPercent(live.getTargetTransporterPercent())
                    .setBottleneckTargetWritePercent(live.getTargetWritePercent());
        }
        return dto;
    }

    /**
     * Chart data for a group, or for all jobs when null. In live mode the reports of every job
     * currently copying data are merged and bucketed by calculateLiveDataCopyReport; when none is
     * copying, or live mode is off, the daily observations of all jobs are aggregated by
     * groupChartCalculationService into two maps sharing the same Long keys.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getGroupDataCopyReports(@N Group group, DateTimeZone clientZone, boolean useLiveDataIfExist) throws JobSummaryServiceException {
        try {
            group = gr.reattach(group);
            List<Job> jobs;
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
            } else {
                List<Group> groups = groupService.getByGroup(group, true);
                groups.add(group); // inserting self group

                jobs = jobService.getAllInGroupsSortedByName(groups);
            }

            if (useLiveDataIfExist) {
                List<JobDataCopyReport> jobDataCopyReports = new ArrayList<>();
                for (Job job : jobs) {
                    if (jobExecutionService.isRunningNow(job)) {
                        LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                        if (jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                            jobDataCopyReports.addAll(jobRunStatistics.getJobLiveDataCopyReports());
                        }
                    }
                }
                if (!jobDataCopyReports.isEmpty()) {
                    // Reports are put in reverse of their natural order; the bucketing below walks
                    // the list from the front in that order and measures each gap from the first
                    // report of a bucket.
                    jobDataCopyReports.sort(Collections.reverseOrder());

                    return calculateLiveDataCopyReport(jobDataCopyReports, group, clientZone);
                }
            }

            Map<Long, ObservationDto> processedData = new HashMap<>(10);
            Map<Long, ObservationDto> processSpeed = new HashMap<>(10);
            GroupChartCalculationService.CalculationContext chartContext = new GroupChartCalculationService.CalculationContext(processedData, processSpeed, clientZone);
            for (Job job : jobs) {
                List<JobSummaryObservation> jobObservations = job.getStatistics().getDailyObservations();
                // Jobs without daily observations are skipped instead of adding empty points.
                if (jobObservations.isEmpty()) {
                    continue;
                }
                groupChartCalculationService.aggregate(chartContext, jobObservations);
            }

            // Keys are sorted ascending so both charts list points in key order; the speed map is
            // read with the keys of the data map.
            List<Long> rdKeys = new ArrayList<>(processedData.keySet());
            Collections.sort(rdKeys);

            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            for (Long key : rdKeys) {
                transferredDataReports.add(processedData.get(key));
                averageSpeedReports.add(processSpeed.get(key));
            }

            return new DataCopyReportDto()
                    .setVid(group == null ? null : InventoryTypeService.toVid(group))
                    .setDataCopyStarting(false)
                    .setDataCopyInProgress(false)
                    .setDataCopyFinished(false)
                    .setDailyMode(true)
                    .setTransferredDataReports(transferredDataReports)
                    .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Starting from the first unused report, following reports join the same point while
     * Seconds.secondsBetween(report, first) is under 15; each point sums the speeds and data of
     * its reports and takes the first report's time. With times 100, 95, 88, 80 seconds in that
     * order, 95 and 88 join 100 (gaps 5 and 12) and 80 starts a new point (gap 20). The points are
     * reversed at the end, so output runs opposite to the walk order.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(List<JobDataCopyReport> jobDataCopyReports, Group group, DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

        int i = 0;
        // Stops after 40 points even when reports remain, so only the front of the list is
        // charted.
        while (i < jobDataCopyReports.size() && transferredDataReports.size() < 40) {
            List<JobDataCopyReport> dataCopyPointReports = new ArrayList<>(3);
            JobDataCopyReport sample = jobDataCopyReports.get(i++);
            DateTime sampleReportTime = sample.getReportTime();
            dataCopyPointReports.add(sample);
            // reports less than 15 seconds apart form one point
            while (i < jobDataCopyReports.size()) {
                JobDataCopyReport jobDataCopyReport = jobDataCopyReports.get(i);
                Seconds seconds = Seconds.secondsBetween(jobDataCopyReport.getReportTime(), sampleReportTime);
                if (seconds.getSeconds() < 15) {
                    dataCopyPointReports.add(jobDataCopyReport);
                    i++;
                } else {
                    break;
                }
            }

            // Speeds are added, not averaged, so a point shows the combined rate of the reports
            // merged into it.
            long totalAverageSpeed = 0;
            long totalTransferredDataUncompressed = 0;
            long totalTransferredData = 0;
            for (JobDataCopyReport dataCopyPointReport : dataCopyPointReports) {
                totalAverageSpeed += dataCopyPointReport.getAverageSpeed();
                totalTransferredDataUncompressed += dataCopyPointReport.getTotalDataCopiedUncompressed();
                totalTransferredData += dataCopyPointReport.getTotalDataCopied();
            }
            DateTime timeWithClientZone = sampleReportTime.withZone(clientZone);
            transferredDataReports.add(new ObservationDto(timeWithClientZone, totalTransferredDataUncompressed, totalTransferredData));
            averageSpeedReports.add(new ObservationDto(timeWithClientZone, totalAverageSpeed));
        }
        Collections.reverse(transferredDataReports);
        Collections.reverse(averageSpeedReports);
        return new DataCopyReportDto()
                .setVid(group == null ? null : InventoryTypeService.toVid(group))
                .setDataCopyStarting(false)
                .setDataCopyInProgress(true)
                .setDataCopyFinished(false)
                .setDailyMode(false)
                .setTransferredDataReports(transferredDataReports)
                .setAverageSpeedReports(averageSpeedReports);
    }

    /**
     * Chart for one stored run observation: every data-copy report stored with it, with no point
     * limit; a null or empty report list gives empty charts.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getHistoryJobDataCopyReports(Long jobRunObservationId, DateTimeZone clientZone) throws JobSummaryServiceException {
        try {
            JobSummaryObservation jobSummaryObservation = gr.get(JobSummaryObservation.class, jobRunObservationId);
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            List<com.company.product.services.job.jobStatistics.model.JobDataCopyReport> jobDataCopyReports = jobSummaryObservation.getJobDataCopyReports();
            if (jobDataCopyReports != null && !jobDataCopyReports.isEmpty()) {
                for (com.company.product.services.job.jobStatistics.model.JobDataCopyReport jobDataCopyReport : jobDataCopyReports) {
                    transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                            jobDataCopyReport.getTotalTransferredDataUncompressed(), jobDataCopyReport.getTotalTransferredData()));
                    averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone), jobDataCopyReport.getAverageSpeed()));
                }
            }
            return new DataCopyReportDto()
                    .setVid(InventoryTypeService.toVid(jobSummaryObservation))
                    .setDataCopyStarting(false)
                    .setDataCopyInProgress(false)
                    .setDataCopyFinished(false)
                    .setDailyMode(false)
                    .setTransferredDataReports(transferredDataReports)
                    .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Summary of a job with the given execution treated as its last run and no current run, built
     * through the single-job path with per-object rows.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, JobExecution jobExecution) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            return (createJobInfoFor(job, clientZone, null, jobExecution, DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Single-job summary: collect runs outside group mode, then the storages and transporters
     * recorded in this job's own context are resolved, plus the integration's custom storages for
     * this job alone.
     */
    private JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, @N JobExecution currentRun, JobExecution lastRun, DateTime now) throws JobSummaryServiceException {
        SummaryContext summaryContext = new SummaryContext(false, clientZone, now);
        JobInfoDto dto = collect(job, currentRun, lastRun, summaryContext);

        Collection<TransporterInfoDto> transporters = resolveTransporters(summaryContext.getUsedSourceTransporters(), summaryContext.getUsedTargetTransporters(), summaryContext.getUsedProxyTransporters());
        Collection<StorageInfoDto> storages = resolveStorage(summaryContext.getUsedStorages());
        Collection<StorageInfoDto> customStorages = resolveCustomStorages(CollectionUtils.arl(job));
        storages.addAll(customStorages);
        dto.setTransporters(transporters).setStorages(storages);

        return dto;
    }

    private JobShortInfoDto createJobShortInfoFor(Job job, JobExecution currentRun, JobExecution lastRun) throws JobSummaryServiceException {
        return (collectShort(job, currentRun, lastRun));
    }

    /**
     * Resolves only the target storages named by the job's source objects; the context is used
     * just to gather and deduplicate storage vids, so its zone and time are left null.
     */
    public Collection<StorageInfoDto> createStoragesInfoForJob(Job job) {
        SummaryContext summaryContext = new SummaryContext(false, null, null);

        job = gr.reattach(job);
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        for (SourceObject src : sourceObjects) {
            summaryContext.accountStorage(src.getTargetStorageVid());
        }
        return resolveStorage(summaryContext.getUsedStorages());
    }

    /**
     * Delegates to the hypervisor integration's own summary, picked by the job's hypervisor type
     * when containerVid names a job and by resourceVid otherwise. The result is cast unchecked to
     * the caller's type, so a mismatch surfaces as ClassCastException where the caller uses the
     * value.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @SuppressWarnings("unchecked")
    public <T> T getSummaryInfo(@N String containerVid, String resourceVid, @N String lrStepVid) throws JobSummaryServiceException {
        try {
            JobSummaryIntegration integration;
            if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                Job job = (Job) InventoryUtils.getExisting(gr, containerVid);
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());
            } else {
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).getByVid(resourceVid);
            }
            return (T) integration.getSummaryInfo(containerVid, resourceVid, lrStepVid);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Builds one JobInfoDto from a job and an optional current and last run. It fills identity,
     * lock and license fields, run fields and a status, then, outside group mode, per-object rows
     * and pre- and post-job process rows, then option settings, schedules and average duration,
     * and last type-specific storage, backup-count and ransomware data. Used storages and
     * transporters are recorded in the context for the caller to resolve.
     */
    private JobInfoDto collect(Job job, @N JobExecution currentRun, @N JobExecution lastRun, SummaryContext context) throws JobSummaryServiceException {
        try {
            boolean isSiteRecovery = job.isSiteRecovery();

            JobInfoDto dto = new JobInfoDto();
            DateTime now = context.getNow();
            JobOptions jobOptions = job.getJobOptions();
            // Status starts GREEN, drops to GRAY for a disabled job, and the last-run rules below
            // may change it only while status.isFinal() is false.
            GroupInfoDto.STATUS status = GroupInfoDto.STATUS.GREEN;

            JobSummaryIntegration jobIntegration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());

            // Supplies the VM and template counts and sizes the per-object step maps below.
            SourceObjectCountDto sourceObjectCount = jobIntegration.getSourceObjectCount(job);

            boolean isLocked = lockService.isLocked(job);
            boolean isRunningJobLocked = jobService.isLockedRunningJobForEditing(job.getId());
            Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(job).getLockReasons();

            // Cached in the context's map when the caller shares one, so a group summary runs the
            // count query once per hypervisor and job type pair.
            int sameJobTypeCount = getTotalJobSameType(job, context);

            LicensingJobStatus jobStatus = licensingJobStatusService.getFor(job);

            Long jobId = job.getId();

            // The SaaS repository flag needs all four of: the setting (default true), an OFFICE365
            // hypervisor type, a BACKUP job, and a job that targets a SaaS repository.
            dto.setName(job.getName())
                    .setId(jobId)
                    .setVid(InventoryTypeService.toVid(job))
                    .setHvType(convertTo(ApiConstants.HvType.class, job.getHvType()))
                    .setAdded(job.getAdded())
                    .setUpdated(job.getUpdated())
                    .setJobType(convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                    .setVmCount(sourceObjectCount.getVmCount())
                    .setVmTemplateCount(sourceObjectCount.getVmTemplateCount())
                    .setEnabled(job.getEnabledForProcessing())
                    .setLicensed(job.getLicensed())
                    .setReachedTerminalLimitState(jobStatus != null && jobStatus.reachedTerminalState())
                    .setEdited(job.getEdited())
                    .setLocked(isLocked)
                    .setLockedRunningJob(isRunningJobLocked)
                    .setScheduleRetention(job.getScheduleRetention())
                    .setHasSaaSRepository(settingsService.getBooleanValue("system.deprecate.saas", true) && job.getHvType() == CommonConstants.HvType.OFFICE365 && Job.TYPE.BACKUP == job.getType() && jobService.targetsSaasRepository(job))
                    .setLockReasons(lockReasons.stream().map(item -> convertTo(ApiConstants.LOCK_REASON.class, item)).collect(Collectors.toSet()))
                    .setInRansomwareScanning(isInRansomwareScanning(jobId, context))
            ;

            // job is disabled
            if (!job.getEnabledForProcessing()) {
                status = GroupInfoDto.STATUS.GRAY;
            }

            // A current run fills the running fields from its summary, with the relative start
            // measured against the context's now; without one the job waits for a schedule when it
            // has an enabled one, otherwise for a manual start.
            if (currentRun != null) {
                JobExecutionSummary summary = currentRun.getSummary();
                dto.setCrState(JobInfoDto.STATE.RUNNING)
                        .setCrDate(currentRun.getAdded())
                        .setCrDateRelative(RenderingUtils.msRelative(currentRun.getAdded(), now))
                        .setCrVmPlanned(summary.getVmPlannedCount())
                        .setCrVmOk(summary.getVmOkCount())
                        .setCrVmFailed(summary.getVmFailedCount())
                        .setCrVmSkipped(summary.getVmSkippedCount())
                        .setCrVmStopped(summary.getVmStoppedCount())
                        .setCrProgress(summary.getProgress())
                        .setCrAdhoc(!summary.getScheduledRun())
                        .setCrSiteRecoveryRunType(convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class, currentRun.getSiteRecoveryRunType()))
                        .setCrRecoveryTimeObjectiveType(convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                                currentRun.getRecoveryTimeObjectiveType()))
                        .setCrRecoveryTimeObjective(currentRun.getRecoveryTimeObjective())
                        .setCrFailoverType(convertTo(ApiConstants.FAILOVER_TYPE.class, currentRun.getFailoverType()))
                        .setCrScheduleName(summary.getScheduleName())
                ;
            } else {
                dto.setCrState(job.hasEnabledSchedules() ? JobInfoDto.STATE.WAITING_SCHEDULE : JobInfoDto.STATE.WAITING_DEMAND);
            }
            // Filled only outside group mode from the last run's process steps and handed to the
            // pre- and post-job rows built later.
            JobProcessExecutionStep lrPreJobProcessExecutionStep = null;
            JobProcessExecutionStep lrPostJobProcessExecutionStep = null;
            if (lastRun != null) {
                JobExecutionSummary summary = lastRun.getSummary();
                JobExecution.STATE lastRunState = lastRun.getState();

                // Last-run fields come from the run's summary and state via convertTerminalState;
                // the uncompressed byte count is divided by 1024 with integer division, so 1536
                // becomes 1.
                dto.setHasLastRun(true)
                        .setLrState(convertTerminalState(lastRunState))
                        .setLrDate(lastRun.getStarted())
                        .setLrFinishDate(lastRun.getFinished())
                        .setLrSpeed(summary.getSpeed())
                        .setLrDurationMs(summary.getDuration())
                        .setLrDataKb(summary.getDataTransferredUncompressed() / 1024)
                        .setLrVmOk(summary.getVmOkCount())
                        .setLrVmFailed(summary.getVmFailedCount())
                        .setLrVmSkipped(summary.getVmSkippedCount())
                        .setLrVmStopped(summary.getVmStoppedCount())
                        .setLrAdhoc(!summary.getScheduledRun())
                        .setLrSiteRecoveryRunType(convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class, lastRun.getSiteRecoveryRunType()))
                        .setLrRecoveryTimeObjectiveType(convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class, lastRun.getRecoveryTimeObjectiveType()))
                        .setLrRecoveryTimeObjective(lastRun.getRecoveryTimeObjective())
                        .setLrFailoverType(convertTo(ApiConstants.FAILOVER_TYPE.class, lastRun.getFailoverType()))
                        .setLrJobPriority(lastRun.getJobPriority())
                        .setLrScheduleName(summary.getScheduleName());
                // Skipped-item counts exist only for BACKUP and FILE_LEVEL jobs and cost one DAO
                // query per summary.
                if (Job.TYPE.BACKUP.equals(job.getType()) || Job.TYPE.FILE_LEVEL.equals(job.getType())) {
                    long skippedItemCount = jobSummaryDao.getSkippedItemCountInJobExecution(lastRun);
                    dto.setLrSkippedItems(skippedItemCount);
                }

                // Process steps are loaded only outside group mode; a PRE_JOB_PROCESS step is the
                // pre step and any other type counts as post, and when several match the last one
                // in the list wins.
                List<JobProcessExecutionStep> jobProcessExecutionSteps = context.isGroupMode() ? null : gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecution", lastRun);
                if (CollectionUtils.isNotNullAndNotEmpty(jobProcessExecutionSteps)) {
                    for (JobProcessExecutionStep jes : jobProcessExecutionSteps) {
                        if (JobProcessExecutionStep.TYPE.PRE_JOB_PROCESS.equals(jes.getType())) {
                            lrPreJobProcessExecutionStep = jes;
                        } else {
                            lrPostJobProcessExecutionStep = jes;
                        }
                    }
                }

                // With profiling on, the last run's per-step bottlenecks are aggregated into
                // job-level percentages by populateLrBottleneck.
                boolean lrProfilingEnabled = Boolean.TRUE.equals(jobOptions.isProfilingEnabled());
                dto.setLrProfilingEnabled(lrProfilingEnabled);
                if (lrProfilingEnabled) {
                    populateLrBottleneck(dto, lastRun);
                }


                int ratio = summary.getCompressionRatio();
                // For RECOVERY_VMS a ratio of 0 is shown as NO_DATA; every other type shows the
                // stored ratio, zero included.
                dto.setLrCompressionRatio(job.getType().equals(Job.TYPE.RECOVERY_VMS) && (ratio == 0) ? CommonConstants.NO_DATA : ratio);


                // Last-run rules apply only to non-site-recovery jobs with no current run, checked
                // in order: any failed VM or FAILED state gives RED, then any stopped VM or
                // STOPPED state gives YELLOW, then any skipped VM or SKIPPED state gives YELLOW,
                // and a run with zero OK VMs otherwise gives RED. So 3 OK and 1 skipped gives
                // YELLOW, and a SUCCEEDED run with all counts 0 gives RED. Site-recovery status
                // comes from getJobStatusForSiteRecovery below, outside group mode only.
                if (!isSiteRecovery && !status.isFinal()) {
                    if (currentRun == null) {
                        if (summary.getVmFailedCount() > 0 || JobExecution.STATE.FAILED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.RED;
                        } else if (summary.getVmStoppedCount() > 0 || JobExecution.STATE.STOPPED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.YELLOW;
                        } else if (summary.getVmSkippedCount() > 0 || JobExecution.STATE.SKIPPED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.YELLOW;
                        } else if (summary.getVmOkCount() == 0) {
                            status = GroupInfoDto.STATUS.RED;
                        } else {
                            // OK stays OK, only for cases when there's no current run
                        }
                    } else {
                        // no action
                    }
                } else {
                    // no actions
                }
            } else {
                dto.setHasLastRun(false);
            }

            // Current-run counterparts of the last-run process steps above, filled only when a
            // current run exists.
            JobProcessExecutionStep crPreJobProcessExecutionStep = null;
            JobProcessExecutionStep crPostJobProcessExecutionStep = null;

            // Per-object rows, action executions and process steps are built only for single-job
            // views; group views skip all of them.
            if (!context.isGroupMode()) {
                // Steps are keyed by source vid so each source object can find its own step; if
                // two steps share a source vid, the later one in the list is kept.
                Map<String, JobExecutionStep> sourceToCurrentStep = new HashMap<>(sourceObjectCount.getVmCount());
                Map<String, JobExecutionStep> sourceToLastRunStep = new HashMap<>(sourceObjectCount.getVmCount());

                if (currentRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(currentRun);
                    for (JobExecutionStep jes : steps) {
                        sourceToCurrentStep.put(jes.getSourceVid(), jes);
                    }

                    List<SiteRecoveryActionExecutionInfo> crActionExecutions = collectActionExecutions(currentRun);
                    dto.setCrActionExecutions(crActionExecutions);

                    List<JobProcessExecutionStep> jobProcessExecutionSteps = gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecution", currentRun);
                    if (CollectionUtils.isNotNullAndNotEmpty(jobProcessExecutionSteps)) {
                        for (JobProcessExecutionStep jes : jobProcessExecutionSteps) {
                            if (JobProcessExecutionStep.TYPE.PRE_JOB_PROCESS.equals(jes.getType())) {
                                crPreJobProcessExecutionStep = jes;
                            } else {
                                crPostJobProcessExecutionStep = jes;
                            }
                        }
                    }
                    // Site-recovery jobs also get per-action execution detail for the current run.
                    if (isSiteRecovery) {
                        updateSiteRecoveryCurrentRunInfo(dto, currentRun);
                    }
                }
                if (lastRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(lastRun);
                    for (JobExecutionStep jes : steps) {
                        sourceToLastRunStep.put(jes.getSourceVid(), jes);
                    }

                    // For site recovery the last run's action outcomes are counted, and the status
                    // follows the run's state rather than VM counts.
                    if (isSiteRecovery) {
                        updateSiteRecoveryLastRunInfo(dto, currentRun, lastRun);
                        status = getJobStatusForSiteRecovery(status, currentRun, lastRun);
                    }
                }

                // Rows are listed in the order resolveExecutionOrder returns, and each row is
                // matched to its current and last step by source vid.
                List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
                dto.setObjects(new ArrayList<>(orderedList.size()));
                long crTotalProcessedItem = 0;
                long crTotalNewProcessedItem = 0;
                // The pre- and post-job rows use fixed ids 1 and 2 with distinct step types, so
                // their vids differ.
                dto.setPreJobRun(createJobRunDto(crPreJobProcessExecutionStep, lrPreJobProcessExecutionStep,
                        ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE.PRE_JOB_PROCESS, 1L));
                for (SourceObject so : orderedList) {
                    JobExecutionStep currentStep = sourceToCurrentStep.get(so.getSourceVid());
                    JobExecutionStep lastRunStep = sourceToLastRunStep.get(so.getSourceVid());


                    JobObjectInfoDto joDto = createJobObjectDto(job, so, currentStep, lastRunStep,
                            job.hasEnabledSchedules(), currentRun);
                    // Processed-item totals are summed over all object rows.
                    crTotalProcessedItem += joDto.getCrProcessedItem();
                    crTotalNewProcessedItem += joDto.getCrNewProcessedItem();

                    updateJobObjectBackupSnapshotMode(currentRun, so.getSourceVid(), joDto);

                    dto.getObjects().add(joDto);
                }
                dto.setPostJobRun(createJobRunDto(crPostJobProcessExecutionStep, lrPostJobProcessExecutionStep,
                        ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE.POST_JOB_PROCESS, 2L));

                // Real-time replication rows with a failed current or last state are moved to the
                // front; List.sort is stable, so rows keep their execution order within the failed
                // and non-failed groups.
                if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    dto.getObjects().sort((o1, o2) -> {
                        boolean failed1 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o1.getCrState()) ||
                            ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o1.getLrState());
                        boolean failed2 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o2.getCrState()) ||
                            ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o2.getLrState());
                        return Boolean.compare(failed2, failed1);
                    });
                }

                dto.setCrTotalProcessedItem(crTotalProcessedItem);
                dto.setCrTotalNewProcessedItem(crTotalNewProcessedItem);

                // Configured site-recovery actions are listed only in single-job views.
                if (isSiteRecovery) {
                    addSiteRecoveryActions(dto, job);
                }
            }
            // Each job option enum is mapped by convertTo to its API counterpart before being
            // copied into the dto.
            ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode = convertTo(ApiConstants.DIFFERENTIAL_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
            ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode = convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions.getPreScriptExecutionMode());
            ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode = convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions.getPostScriptExecutionMode());
            ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior = convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jobOptions.getPreScriptBehavior());
            ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior = convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jobOptions.getPostScriptBehavior());
            ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode = convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jobOptions.getPreScriptErrorMode());
            ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode = convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jobOptions.getPostScriptErrorMode());
            ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = convertTo(ApiConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
            ApiConstants.APP_AWARE_MODE applicationAwareMode = convertTo(ApiConstants.APP_AWARE_MODE.class, jobOptions.getApplicationAwareMode());
            ApiConstants.THIN_DISK_MODE thinDiskMode = convertTo(ApiConstants.THIN_DISK_MODE.class, jobOptions.getThinDiskMode());
            ApiConstants.EBS_VOLUME_MODE ebsVolumeMode = convertTo(ApiConstants.EBS_VOLUME_MODE.class, jobOptions.getEbsVolumeMode());
            ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType = convertTo(ApiConstants.TEMPORARY_VOLUME_TYPE.class, jobOptions.getTemporaryVolumeType());
            ApiConstants.ENCRYPTION_MODE encryptionMode = convertTo(ApiConstants.ENCRYPTION_MODE.class, jobOptions.getEncryptionMode());
            ApiConstants.RECOVERY_TYPE recoveryType = convertTo(ApiConstants.RECOVERY_TYPE.class, jobOptions.getRecoveryType());
            ApiConstants.TRANSPORTER_MODE transporterMode = convertTo(ApiConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
            ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode = convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jobOptions.getExchangeLogTruncationMode());
            ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode = convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jobOptions.getSqlLogTruncationMode());
            ApiConstants.VM_VERIFICATION_TYPE vmVerificationType = convertTo(ApiConstants.VM_VERIFICATION_TYPE.class, jobOptions.getVmVerificationType());
            ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType = convertTo(ApiConstants.RUN_SETTINGS_TYPE.class, jobOptions.getFullBackupRunSettingsType());
            ApiConstants.FULL_BACKUP_MODE fullBackupMode = convertTo(ApiConstants.FULL_BACKUP_MODE.class, jobOptions.getFullBackupMode());
            ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                    jobOptions.getRecoveryTimeObjectiveType());
            // Converted only when present, so a missing location type stays null.
            ApiConstants.TARGET_LOCATION_TYPE targetLocationType = null;
            if (jobOptions.getTargetLocationType() != null) {
                targetLocationType = convertTo(ApiConstants.TARGET_LOCATION_TYPE.class, jobOptions.getTargetLocationType());
            }

            ApiConstants.TARGET_STORAGE_TYPE targetStorageType = convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, job.getTargetStorageType());

            // Check encryption
            EncryptionContext encryptionContext = new EncryptionContext(
                    convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
                    convertTo(ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getPreviousBackupEncryptionMode()),
                    jobOptions.getEncryptionPasswordId(),
                    jobOptions.getPreviousEncryptionPasswordId());
            // Encryption counts as changed if the option history says so; failing that, each
            // backup target's latest savepoint is compared with the current options. The
            // per-target check needs the object rows, so it runs only when they exist.
            boolean isChangedEncryptionInfo = savepointEncryptionOptionsService.isChangedEncryptionInfo(encryptionContext);
            if (!isChangedEncryptionInfo && dto.getObjects() != null) {
                isChangedEncryptionInfo = isChangedEncryptionFromTargetInfo(dto.getObjects(), jobOptions);
            }

            boolean isUseBackupEncryption = jobOptions.isUseBackupEncryption();

            // Options are copied into the dto; null booleans count as false, the retention policy
            // is left null when retention is kept per schedule, and the ignore-warning setting
            // defaults to false.
            dto.setDifferentialTrackingMode(differentialTrackingMode)
                    .setPreScriptPath(jobOptions.getPreScriptExecutionPath())
                    .setPostScriptPath(jobOptions.getPostScriptExecutionPath())
                    .setPreScriptExecutionMode(preScriptExecutionMode)
                    .setPostScriptExecutionMode(postScriptExecutionMode)
                    .setPreScriptBehavior(preScriptBehavior)
                    .setPostScriptBehavior(postScriptBehavior)
                    .setPreScriptErrorMode(preScriptErrorMode)
                    .setPostScriptErrorMode(postScriptErrorMode)
                    .setThinDiskMode(thinDiskMode)
                    .setEbsVolumeMode(ebsVolumeMode)
                    .setTemporaryVolumeType(temporaryVolumeType)
                    .setNetworkAccelerationMode(networkAccelerationMode)
                    .setEncryptionMode(encryptionMode)
                    .setApplicationAwareMode(applicationAwareMode)
                    .setPowerVmsOn(Boolean.TRUE.equals(jobOptions.getPowerVmsOn()))
                    .setGenerateMac(Boolean.TRUE.equals(jobOptions.getGenerateMac()))
                    .setRecoveryType(recoveryType)
                    .setPowerSourceVmsOff(Boolean.TRUE.equals(jobOptions.getPowerSourceVmsOff()))
                    .setSendReports(Boolean.TRUE.equals(jobOptions.getSendReports()))
                    .setTransporterMode(transporterMode)
                    .setExchangeLogTruncationMode(exchangeLogTruncationMode)
                    .setSqlLogTruncationMode(sqlLogTruncationMode)
                    .setVmVerificationType(vmVerificationType)
                    .setFullBackupRunSettingsType(fullBackupRunSettingsType)
                    .setFullBackupMode(fullBackupMode)
                    .setRunFullOnPreFullFailed(jobOptions.getRunFullOnPreFullFailed())
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(jobOptions.getRecoveryTimeObjective())
                    .setRetentionPolicy(job.getScheduleRetention() ? null : DtoHelperService.create(jobOptions))
                    .setTargetLocationType(targetLocationType)
                    .setUseBackupEncryption(isUseBackupEncryption)
                    .setChangedEncryption(isChangedEncryptionInfo)
                    .setShouldIgnoreEncryptionWarning(settingsService.getBooleanValue("user.manage.backup.encryption.ignore.warning", false)
            );

            // One ScheduleDto per job schedule; a trigger item that no longer resolves just leaves
            // the trigger name fields unset.
            List<JobScheduleProperties> jobSchedules = job.getJobSchedules();
            List<ScheduleDto> scheduleDtos = new ArrayList<>(jobSchedules.size());
            for (JobScheduleProperties jobSchedule : jobSchedules) {
                ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);
                if (jobSchedule.getTriggerItem() != null) {
                    Identifiable triggerItem = InventoryUtils.get(gr, jobSchedule.getTriggerItem());
                    if (triggerItem != null) {
                        scheduleDto
                                .setTriggerItemName(triggerItem.getName())
                                .setTriggerItemTypeName(InventoryTypeService.getHumanDisplayName(triggerItem).toString());
                    }
                }
                // The offset is taken at the current instant in the schedule's resolved time zone,
                // and the next run is shown relative to the context's now.
                int offsetMs = TimeZoneIds.toTimeZone(jobSchedule.resolveTimezone()).getOffset(DatetimeUtils.getCurrentDatetime().getMillis());
                scheduleDto.setTimezoneOffsetMs(offsetMs)
                        .setNextRunRelative(RenderingUtils.msRelative(jobSchedule.getNextRun(), context.getNow()));
                scheduleDtos.add(scheduleDto);
            }
            dto.setSchedules(scheduleDtos.toArray(new ScheduleDto[scheduleDtos.size()]));

            // Set here, after every rule that can change it.
            dto.setStatus(status);

            if (!context.isGroupMode()) {
                List<JobSummaryObservation> runList = job.getStatistics().getRunObservations();
                if (runList.size() >= 2) {
                    int averageDurationSum = 0;
                    int runCount = job.getStatistics().getRunCount();
                    // Average duration needs at least two observations and is skipped in group
                    // mode. It covers the last 7; when 7 or fewer runs were ever counted, the
                    // first observation is left out. So 10 observations use indexes 3 to 9 (7
                    // samples), 5 observations with runCount 5 use indexes 1 to 4 (4 samples), and
                    // 5 observations with runCount 20 use all 5. The int sum is divided with
                    // truncation.
                    int start = runList.size() > 7 ? runList.size() - 7 : runCount <= 7 ? 1 : 0; // skipping first sample
                    int sampleCount = runList.size() - start;
                    int listSize = runList.size();
                    for (int i = start; i < listSize; i++) {
                        JobSummaryObservation obs = runList.get(i);
                        averageDurationSum += obs.getDuration();
                    }
                    dto.setAverageDurationMs(averageDurationSum / sampleCount)
                            .setAverageDurationSampleCount(sampleCount);
                }
            }


            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());

            // The integration records in the context the transporters this job uses, which the
            // caller later turns into TransporterInfoDto objects.
            integration.collectUsedTransporters(job, context, currentRun);

            switch (job.getType()) {
                case BACKUP:
                case FILE_LEVEL: {
                    // processBackupStorageInfo must run first because processExtraBackupInfo
                    // merges into the per-hypervisor backup counts it sets on the dto.
                    processBackupStorageInfo(context, dto, job);
                    processExtraBackupInfo(integration, dto, job);

                    // Cached per hypervisor and job type pair when the context shares a map.
                    boolean isSupportRansomwareScan = isRansomwareScanAfterBackupEnabled(job, context);
                    dto.setRansomwareScanAfterBackupSupported(isSupportRansomwareScan);
                    if (isSupportRansomwareScan) {
                        processRansomwareScanInfo(dto);
                    }

                    break;
                }
                case BACKUP_COPY: {
                    processBackupStorageInfo(context, dto, job);

                    List<JobObjectInfoDto> objects = dto.getObjects();
                    boolean hasRansomwareSupportedScanObjects = false;
                    if (!CollectionUtils.isNullOrEmpty(objects)) {
                        // Scanning is offered for a backup copy job only if some object has a
                        // hypervisor type in the supported set and is not a physical file-level
                        // backup, and scan after backup is enabled in the configuration. Objects
                        // without a hypervisor type are ignored.
                        hasRansomwareSupportedScanObjects = objects.stream().filter(o -> o.getObjectHvType() != null)
                                .anyMatch(o -> {
                                    // The API enum is mapped by name; a name missing from
                                    // CommonConstants.HvType makes valueOf throw
                                    // IllegalArgumentException, which collect wraps.
                                    CommonConstants.HvType hvType = CommonConstants.HvType.valueOf(o.getObjectHvType().toString());
                                    boolean isPhysicalFileLevel = false;
                                    if (o.getSourceType() != null) {
                                        isPhysicalFileLevel = CommonConstants.HvType.PHYSICAL.equals(hvType)
                                                && BackupObject.SOURCE_TYPE.FILE_LEVEL.name().equals(o.getSourceType());
                                    }
                                    return !isPhysicalFileLevel &&
                                            RansomwareScanConstants.HV_TYPE_RANSOMWARE_SUPPORTED.contains(hvType);
                                });
                    }
                    dto.setRansomwareScanAfterBackupSupported(hasRansomwareSupportedScanObjects &&
                            ransomwareScanConfigurationService.isScanAfterBackupEnable());
                    if (dto.isRansomwareScanAfterBackupSupported()) {
                        processRansomwareScanInfo(dto);
                    }
                    break;
                }
                case REPLICATION: {
                    // Replication jobs record whether they replicate from a backup before the
                    // integration adds its own fields.
                    dto.setFromBackup(jobService.isReplicationFromBackup(job));
                    integration.collect(job, dto, context);
                    break;
                }
                case RECOVERY_VMS_FROM_TAPE: {
                    // A tape recovery into a repository is summarized like a backup job; otherwise
                    // the integration handles it.
                    if (job.isRecoveryTapeBackupToRepository()) {
                        processBackupStorageInfo(context, dto, job);
                    } else {
                        integration.collect(job, dto, context);
                    }
                    break;
                }
                case RECOVERY_BACKUPS_FROM_TAPE: {
                    processBackupStorageInfo(context, dto, job);
                    break;
                }
                // Site-recovery data was filled earlier from actions and executions, so nothing
                // type-specific is added here.
                case SITE_RECOVERY: {
                    break;
                }
                default: {
                    integration.collect(job, dto, context);
                    break;
                }
            }
            dto.setTargetStorageType(targetStorageType);

            dto.setVmTemplateCount(sourceObjectCount.getVmTemplateCount())
                    .setJobSameTypeCount(sameJobTypeCount);

            return dto;
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }


    /**
     * Uses the set shared through the context when there is one; otherwise runs the activity
     * lookup just for this job.
     */
    boolean isInRansomwareScanning(Long jobId, SummaryContext context) {
        Set<Long> jobIds = context.getRansomwareScanningJobIds();
        jobIds = jobIds != null ? jobIds : getRansomwareScanningJobIds();
        return jobIds.contains(jobId);
    }

    /**
     * Collects the job ids of running ransomware-scan activities by parsing each activity's stored
     * request. Any failure ends the lookup silently and returns the ids found so far, possibly
     * none, so a summary never fails on it.
     */
    Set<Long> getRansomwareScanningJobIds() {
        Set<Long> jobIds = new HashSet<>();
        try {
            List<Activity> runningActivities = activityService.getRunningRansomwareScanListActivities();
            for (Activity activity : runningActivities) {
                ActivityRansomwareScan activityRansomwareScan = activityRansomwareScanService.getByActivityId(activity.getId());
                RunRansomwareScanRequest request = gson.fromJson(activityRansomwareScan.getDetails(), RunRansomwareScanRequest.class);
                if (request != null && request.getJobId() != null) {
                    jobIds.add(request.getJobId());
                }
            }
        } catch (Throwable ignored) {
            // suppress exception
        }
        return jobIds;
    }

    /**
     * Sums the savepoint scan counts of every object whose target is a backup object; other
     * targets are skipped. A failure is reported to the alerter and the dto counts are then not
     * set at all.
     */
    private void processRansomwareScanInfo(JobInfoDto dto) {
        try {
            List<JobObjectInfoDto> objects = dto.getObjects();
            if (CollectionUtils.isNullOrEmpty(objects)) {
                return;
            }

            int infectedSavepointCount = 0;
            int noThreatSavepointCount = 0;
            int cleanSavepointCount = 0;
            int notScannedSavepointCount = 0;
            for (JobObjectInfoDto jobObjectInfoDto : objects) {
                Identifiable target = InventoryUtils.get(gr, jobObjectInfoDto.getTargetVid());
                if (target instanceof BackupObject) {
                    RansomwareScanInfo ransomwareScanInfo = savepointRansomwareScanService.getRansomwareScanInfo((BackupObject) target);
                    if (ransomwareScanInfo != null) {
                        infectedSavepointCount += ransomwareScanInfo.getInfectedRecoveryPointCount();
                        noThreatSavepointCount += ransomwareScanInfo.getNoThreatRecoveryPointCount();
                        cleanSavepointCount += ransomwareScanInfo.getCleanRecoveryPointCount();
                        notScannedSavepointCount += ransomwareScanInfo.getNotScannedRecoveryPointCount();
                    }
                }
            }
            dto.setInfectedSavepointCount(infectedSavepointCount)
                    .setNoThreatSavepointCount(noThreatSavepointCount)
                    .setCleanSavepointCount(cleanSavepointCount)
                    .setNotScannedSavepointCount(notScannedSavepointCount);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /*
     * Aggregates the per-step bottleneck percentages of the last run into the dto: a duration-weighted mean
     * per stage, falling back to a plain mean when no step of that stage has a duration.
     * null values are skipped; -1 marks a stage as not applicable and is reported only when no step measured
     * that stage.
     */
    private void populateLrBottleneck(JobInfoDto dto, JobExecution lastRun) throws JobExecutionStepServiceException {
        // The five stages share arrays indexed by Stage ordinal, and a stage that resolves to null
        // leaves the dto value untouched. Example: SOURCE values 40 with duration 300 and 10 with
        // duration 100 give (12000 + 1000 + 200) / 400 = 33.
        List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(lastRun);
        if (steps.isEmpty()) {
            return;
        }

        // Stage.COUNT sizes the arrays so each stage ordinal has its own slot.
        final long[] weightedSum = new long[BottleneckStageStats.Stage.COUNT];
        final long[] weightTotal = new long[BottleneckStageStats.Stage.COUNT];
        final long[] plainSum = new long[BottleneckStageStats.Stage.COUNT];
        final int[] plainCount = new int[BottleneckStageStats.Stage.COUNT];
        final boolean[] notApplicable = new boolean[BottleneckStageStats.Stage.COUNT];

        for (JobExecutionStep step : steps) {
            // A missing duration counts as weight 0, so the step still feeds the plain mean but
            // not the weighted one.
            long weight = step.getDuration() != null ? step.getDuration() : 0;
            accumulateLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE, step.getBottleneckSourcePercent(), weight);
            accumulateLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE_TRANSPORTER, step.getBottleneckSourceTransporterPercent(), weight);
            accumulateLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.NETWORK, step.getBottleneckNetworkPercent(), weight);
            accumulateLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_TRANSPORTER, step.getBottleneckTargetTransporterPercent(), weight);
            accumulateLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_WRITE, step.getBottleneckTargetWritePercent(), weight);
        }

        Integer source = resolveLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE);
        if (source != null) {
            dto.setLrBottleneckSourcePercent(source);
        }
        Integer sourceTransporter = resolveLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.SOURCE_TRANSPORTER);
        if (sourceTransporter != null) {
            dto.setLrBottleneckSourceTransporterPercent(sourceTransporter);
        }
        Integer network = resolveLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.NETWORK);
        if (network != null) {
            dto.setLrBottleneckNetworkPercent(network);
        }
        Integer targetTransporter = resolveLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_TRANSPORTER);
        if (targetTransporter != null) {
            dto.setLrBottleneckTargetTransporterPercent(targetTransporter);
        }
        Integer targetWrite = resolveLrStage(weightedSum, weightTotal, plainSum, plainCount, notApplicable, BottleneckStageStats.Stage.TARGET_WRITE);
        if (targetWrite != null) {
            dto.setLrBottleneckTargetWritePercent(targetWrite);
        }
    }

    /**
     * Records one step's value for one stage: null is ignored, -1 only sets the not-applicable
     * flag, and any other value goes into the plain sum and, when the weight is positive, into the
     * weighted sum as value times weight in long arithmetic.
     */
    private static void accumulateLrStage(final long[] weightedSum, final long[] weightTotal, final long[] plainSum, final int[] plainCount,
                                          final boolean[] notApplicable, final BottleneckStageStats.Stage stage, Integer value, long weight) {
        int idx = stage.ordinal();
        if (value == null) {
            return;
        }
        if (value == -1) {
            notApplicable[idx] = true;
            return;
        }
        plainSum[idx] += value;
        plainCount[idx]++;
        if (weight > 0) {
            weightedSum[idx] += (long) value * weight;
            weightTotal[idx] += weight;
        }
    }

    private static Integer resolveLrStage(final long[] weightedSum, final long[] weightTotal, final long[] plainSum, final int[] plainCount,
                                          final boolean[] notApplicable, final BottleneckStageStats.Stage stage) {
        int idx = stage.ordinal();
        return resolveLrStage(weightedSum[idx], weightTotal[idx], plainSum[idx], plainCount[idx], notApplicable[idx]);
    }

    /**
     * Rounds half up by adding half the divisor before integer division: plain values 33 and 34
     * give (67 + 1) / 2 = 34. The weighted mean wins whenever any weight was recorded; -1 comes
     * back only when no step measured the stage and at least one marked it not applicable,
     * otherwise null.
     */
    private static Integer resolveLrStage(long weightedSum, long weightTotal, long plainSum, int plainCount, boolean notApplicable) {
        if (weightTotal > 0) {
            // rounded weighted percentage
            return (int) ((weightedSum + weightTotal / 2) / weightTotal);
        }
        if (plainCount > 0) {
            return (int) ((plainSum + plainCount / 2) / plainCount);
        }
        return notApplicable ? -1 : null;
    }

    /**
     * Lists the job's configured actions in stored order; the integration for each action's
     * hypervisor type fills the type-specific details.
     */
    private void addSiteRecoveryActions(JobInfoDto dto, Job job) {
        List<SiteRecoveryAction> actions = job.getActions();
        List<SiteRecoveryActionInfoDto> actionDtos = new ArrayList<>(actions.size());
        for (SiteRecoveryAction action : actions) {
            SiteRecoveryActionDto.WAITING_BEHAVIOR waitingBehavior = convertTo(SiteRecoveryActionDto.WAITING_BEHAVIOR.class, action.getWaitingBehavior());
            SiteRecoveryActionDto.ACTION_MODE actionMode = convertTo(SiteRecoveryActionDto.ACTION_MODE.class, action.getActionMode());
            SiteRecoveryActionDto.ERROR_HANDLING_MODE errorHandlingMode = convertTo(SiteRecoveryActionDto.ERROR_HANDLING_MODE.class, action.getErrorHandlingMode());

            SiteRecoveryActionInfoDto actionDto = (SiteRecoveryActionInfoDto) new SiteRecoveryActionInfoDto()
                    .setId(action.getId())
                    .setUuid(action.getUuid())
                    .setType(convertTo(SiteRecoveryActionDto.TYPE.class, action.getType()))
                    .setEnabled(action.getEnabled())
                    .setActionMode(actionMode)
                    .setWaitingBehavior(waitingBehavior)
                    .setErrorHandlingMode(errorHandlingMode)
                    .setPosition(action.getPosition());

            JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(action.getHvType());
            integration.createSiteRecoveryActionDetailsDto(action, actionDto);

            actionDtos.add(actionDto);
        }

        dto.setActions(actionDtos);
    }

    /**
     * Only records the current run's action executions; the status is not touched while a run is
     * in progress.
     */
    private void updateSiteRecoveryCurrentRunInfo(JobInfoDto dto, JobExecution currentRun) throws Exception {
        List<SiteRecoveryActionExecutionInfo> crActionExecutions = collectActionExecutions(currentRun);
        dto.setCrActionExecutions(crActionExecutions);
    }

    /**
     * Stores the last run's action executions and counts their states. Any state other than
     * SUCCEEDED, FAILED, SKIPPED or STOPPED throws FeatureNotSupportedException, which collect
     * wraps, so the last run must hold only finished actions.
     */
    private void updateSiteRecoveryLastRunInfo(JobInfoDto dto, JobExecution currentRun, JobExecution lastRun) throws Exception {
        List<SiteRecoveryActionExecutionInfo> lrActionExecutions = collectActionExecutions(lastRun);
        dto.setLrActionExecutions(lrActionExecutions);

        int countActionSucceed = 0;
        int countActionFailed = 0;
        int countActionSkipped = 0;
        int countActionStopped = 0;
        for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
            switch (actionExecution.getState()) {
                case SUCCEEDED:
                    countActionSucceed++;
                    break;
                case FAILED:
                    countActionFailed++;
                    break;
                case SKIPPED:
                    countActionSkipped++;
                    break;
                case STOPPED:
                    countActionStopped++;
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        dto.setLrActionSucceed(countActionSucceed)
                .setLrActionFailed(countActionFailed)
                .setLrActionSkipped(countActionSkipped)
                .setLrActionStopped(countActionStopped);
    }

    /**
     * A final status, or a job with a current run, is returned unchanged; otherwise a FAILED last
     * run gives RED, STOPPED or SKIPPED gives YELLOW, and any other state keeps the incoming
     * status.
     */
    private GroupInfoDto.STATUS getJobStatusForSiteRecovery(GroupInfoDto.STATUS status, JobExecution currentRun, JobExecution lastRun) {
        if (status.isFinal() || currentRun != null) {
            // no actions
        } else {
            if (JobExecution.STATE.FAILED.equals(lastRun.getState())) {
                status = GroupInfoDto.STATUS.RED;
            } else if (JobExecution.STATE.STOPPED.equals(lastRun.getState()) || JobExecution.STATE.SKIPPED.equals(lastRun.getState())) {
                status = GroupInfoDto.STATUS.YELLOW;
            } else {
                // no actions
            }
        }
        return status;
    }

    /**
     * Marks a row as storage-snapshot backed only when the source vid is a VM implementing
     * VmTemplateAware and the execution used storage snapshots; it never clears a mode already
     * set. The caller passes the current run, so with no current run nothing changes.
     */
    private void updateJobObjectBackupSnapshotMode(JobExecution jobExecution, String sourceVid, JobObjectInfoDto joDto) {
        if (InventoryTypeService.isVm(sourceVid)) {
            Identifiable vm = InventoryUtils.get(gr, sourceVid);
            if (vm instanceof VmTemplateAware && isStorageSnapshotBackupMode(jobExecution, (VmTemplateAware) vm)) {
                joDto.setBackupMethodMode(ApiConstants.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT);
            }
        }
    }

    /**
     * Templates are never reported as backed up via storage snapshot.
     */
    boolean isStorageSnapshotBackupMode(final JobExecution jobExecution, final VmTemplateAware vm) {
        // A null execution or VM gives false; the mode is read from the execution, not from the
        // VM.
        if (jobExecution != null && vm != null && !vm.isVmTemplate()) {
            return JobExecution.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT.equals(jobExecution.getBackupMethodMode());
        }

        return false;
    }

    /**
     * Converts the execution's action executions into info objects with their item executions.
     * Repeated action uuids are dropped after the first, so only the first record per action, in
     * the service's order, is reported.
     */
    private List<SiteRecoveryActionExecutionInfo> collectActionExecutions(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException, SiteRecoveryActionItemExecutionServiceException {
        List<SiteRecoveryActionExecutionInfo> actionExecutions = new ArrayList<>();
        List<SiteRecoveryActionExecution> siteRecoveryActionExecutions = siteRecoveryActionExecutionService.getByJobExecution(jobExecution);

        HashSet<String> processUuids = new HashSet<>();
        for (SiteRecoveryActionExecution actionExecution : siteRecoveryActionExecutions) {
            String actionUuid = actionExecution.getActionUuid();
            if (processUuids.contains(actionUuid)) {
                continue;
            } else {
                processUuids.add(actionUuid);
            }

            SiteRecoveryActionExecutionInfo siteRecoveryActionExecutionInfo = new SiteRecoveryActionExecutionInfo()
                    .setActionUuid(actionUuid)
                    .setActionPosition(actionExecution.getActionPosition())
                    .setActionType(convertTo(SiteRecoveryActionDto.TYPE.class, actionExecution.getActionType()))
                    .setState(convertTo(SiteRecoveryActionExecutionInfo.STATE.class, actionExecution.getState()))
                    .setProgress(actionExecution.getProgress())
                    .setStarted(actionExecution.getStarted())
                    .setFinished(actionExecution.getFinished());

            List<SiteRecoveryActionItemExecution> actionItemExecutions = siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(actionExecution);
            List<SiteRecoveryActionItemExecutionInfo> actionItemExecutionInfos = new ArrayList<>(actionItemExecutions.size());
            for (SiteRecoveryActionItemExecution actionItemExecution : actionItemExecutions) {
                SiteRecoveryActionItemExecutionInfo actionItemExecutionInfo = new SiteRecoveryActionItemExecutionInfo()
                        .setItemVid(actionItemExecution.getItemVid())
                        .setItemName(actionItemExecution.getItemName())
                        .setPosition(actionItemExecution.getPosition())
                        .setState(convertTo(SiteRecoveryActionItemExecutionInfo.STATE.class, actionItemExecution.getState()))
                        .setProgress(actionItemExecution.getProgress())
                        .setStarted(actionItemExecution.getStarted())
                        .setFinished(actionItemExecution.getFinished());
                actionItemExecutionInfos.add(actionItemExecutionInfo);
            }
            siteRecoveryActionExecutionInfo.setActionItemExecutions(actionItemExecutionInfos);
            actionExecutions.add(siteRecoveryActionExecutionInfo);
        }
        return actionExecutions;
    }

    /**
     * For each source object row, adds capacity, allocated size and disk count, records the target
     * storage, and counts backup targets by hypervisor and source type. Sizes come from the backup
     * object fields for BACKUP_COPY, are NO_DATA for RECOVERY_BACKUPS_FROM_TAPE, and come from the
     * marked-components lookup for every other type.
     */
    private void processBackupStorageInfo(SummaryContext context, JobInfoDto dto, Job job) throws BackupServiceException {
        Job.TYPE jobType = job.getType();

        int diskCount = 0;
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> jobHvTypeBackupCount = new LinkedHashMap<>(3);
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> jobHvTypeBackupHasRootDiskCount = new LinkedHashMap<>(3);

        List<SourceObjectFields> sourceObjectFieldList = jobSummaryDao.getSourceObjectFields(job);
        List<BackupObjectFields1> backupObjectFieldList = null;

        if (jobType == Job.TYPE.BACKUP_COPY) {
            List<String> sourceVids = sourceObjectFieldList.stream().map(SourceObjectFields::getSourceVid).collect(Collectors.toList());
            // The result is read by the same index as the source rows, so entry i must describe
            // source vid i; a null entry leaves that row's sizes at 0.
            backupObjectFieldList = backupService.getBackupObjectFields1(sourceVids);
        }
        for (int i = 0; i < sourceObjectFieldList.size(); i++) {
            SourceObjectFields sourceObjectFields = sourceObjectFieldList.get(i);
            long t2 = System.currentTimeMillis();
            String vid = sourceObjectFields.getVid();
            String sourceVid = sourceObjectFields.getSourceVid();
            String targetVid = sourceObjectFields.getTargetVid();
            String savepointVid = sourceObjectFields.getSavepointVid();
            String targetStorageCurrentVid = sourceObjectFields.getTargetStorageCurrentVid();

            long sourceObjectCapacityKb = 0L;
            long sourceObjectAllocatedKb = 0L;
            int sourceObjectDiskCount = 0;
            if (jobType == Job.TYPE.BACKUP_COPY) {
                BackupObjectFields1 backupObjectFields = backupObjectFieldList.get(i);
                if (backupObjectFields != null) {
                    sourceObjectCapacityKb = backupObjectFields.getCapacityKb();
                    sourceObjectAllocatedKb = backupObjectFields.getConsumedKb();
                }
            } else if (jobType == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
                sourceObjectCapacityKb = CommonConstants.NO_DATA;
                sourceObjectAllocatedKb = CommonConstants.NO_DATA;
            } else {
                GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(vid, sourceVid, targetVid, savepointVid, job.getType());
                sourceObjectCapacityKb = response.getCapacityInKb();
                sourceObjectAllocatedKb = response.getAllocatedInKb();
                sourceObjectDiskCount = response.getDiskCount();
            }

            dto.incSourcesSize(sourceObjectCapacityKb);
            dto.incSourcesAllocatedSize(sourceObjectAllocatedKb);
            diskCount += sourceObjectDiskCount;

            // The row's current target storage is recorded in the context for later storage
            // resolution.
            context.accountStorage(targetStorageCurrentVid);

            // Only targets resolving to a backup object are counted; those with a root disk are
            // also counted in the second map.
            if (InventoryTypeService.isBackup(targetVid)) {
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, targetVid);
                if (bo != null) {
                    ApiConstants.HvType hvType = convertTo(ApiConstants.HvType.class, bo.getHvType());
                    final ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType = convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType());
                    increaseBackupCount(jobHvTypeBackupCount, hvType, sourceType);
                    if (bo.hasRootDisk()) {
                        increaseBackupCount(jobHvTypeBackupHasRootDiskCount, hvType, sourceType);
                    }
                }
            }
        }

        dto.setHvTypeBackupCount(jobHvTypeBackupCount)
                .setHvTypeBackupHasRootDiskCount(jobHvTypeBackupHasRootDiskCount)
                .setDiskCount(diskCount);
    }

    /**
     * Adds one for a hypervisor and source type, creating the inner map with 1 when the hypervisor
     * is new. Adding (A, VM) twice and (A, FILE) once gives {A: {VM: 2, FILE: 1}}.
     */
    private static void increaseBackupCount(final Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> jobHvTypeBackupCount, final ApiConstants.HvType hvType,
                                            final ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType) {
        Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> currentBackupBySourceType = jobHvTypeBackupCount.get(hvType);
        if (currentBackupBySourceType == null) {
            jobHvTypeBackupCount.put(hvType, new HashMap<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>() {
                {
                    put(sourceType, 1);
                }
            });
        } else {
            currentBackupBySourceType.compute(sourceType, (k, total) -> total == null ? 1 : total + 1);
        }
    }

    /**
     * Adds the integration's custom backup counts for this job into the dto entry of the job's own
     * hypervisor type. With an entry {VM: 3} and extra {VM: 2, FILE: 1} the entry becomes {VM: 5,
     * FILE: 1}; with no entry the extra map itself is stored. The dto's count map must already
     * exist, which processBackupStorageInfo ensures.
     */
    private void processExtraBackupInfo(JobSummaryIntegration integration, JobInfoDto dto, Job job) throws JobSummaryServiceException {
        try {
            ApiConstants.HvType hvType = convertTo(ApiConstants.HvType.class, job.getHvType());
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> extraBackup = integration.countCustomBackups(CollectionUtils.arl(job));
            Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackup = dto.getHvTypeBackupCount();

            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> currentBackup = hvTypeBackup.get(hvType);
            if (currentBackup != null && extraBackup != null) {
                for (ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType : extraBackup.keySet()) {
                    Integer extraBackupCount = extraBackup.get(sourceType);
                    Integer currentBackupCount = currentBackup.get(sourceType);
                    if (extraBackupCount != null && currentBackupCount != null) {
                        currentBackup.put(sourceType, currentBackupCount + extraBackupCount);
                        hvTypeBackup.put(hvType, currentBackup);
                        continue;
                    }
                    if (extraBackupCount != null) {
                        currentBackup.put(sourceType, extraBackupCount);
                    }
                }
            } else {
                if (extraBackup != null) {
                    hvTypeBackup.put(hvType, extraBackup);
                }
            }
            dto.setHvTypeBackupCount(hvTypeBackup);
        } catch (JobSummaryServiceException e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Any non-terminal state falls through to RUNNING, so an unfinished execution passed as last
     * run shows as running.
     */
    private JobInfoDto.STATE convertTerminalState(JobExecution.STATE state) {
        switch (state) {
            case STOPPED:
                return JobInfoDto.STATE.STOPPED;
            case FAILED:
                return JobInfoDto.STATE.FAILED;
            case SUCCEEDED:
                return JobInfoDto.STATE.OK;
            case SKIPPED:
                return JobInfoDto.STATE.SKIPPED;
            default:
                return JobInfoDto.STATE.RUNNING;
        }
    }

    /**
     * Builds one object row: real-time replication fields, current-step fields or waiting
     * defaults, last-step fields with backup type, source and target names and power states,
     * screenshot, verification and flash-boot state, source type, the last-full-failed flag, and
     * ransomware fields when scanning after backup is enabled for this hypervisor and job type.
     */
    private JobObjectInfoDto createJobObjectDto(Job job, SourceObject so, JobExecutionStep currentStep, JobExecutionStep lastRunStep, boolean hasEnabledSchedules, JobExecution currentRun)
            throws RepositoryServiceException, JobExecutionStepServiceException {
        JobObjectInfoDto joDto = new JobObjectInfoDto().setId(so.getId()).setVid(InventoryTypeService.toVid(so));

        Job.TYPE jobType = job.getType();

        if (job != null) {
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                // Real-time replication objects are cast to JobObject so the target VM's RPO can
                // be read.
                updateRealtimeReplicationJobFields(joDto, (JobObject) so, currentStep, lastRunStep);
            }
        }

        if (currentStep != null) {
            String crActionName = null;
            boolean includedInJobRun = false;
            // Action name and inclusion are computed only with a current run; a failed action-name
            // lookup is only reported and leaves the name null.
            if (currentRun != null) {
                try {
                    crActionName = jobExecutionService.getCurrentActionName(job);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                String[] sourceVids = currentRun.getSourceVids();
                // A null source vid list on the run means it covers every object; otherwise the
                // object must be named in it.
                if (sourceVids == null || Arrays.asList(sourceVids).contains(currentStep.getSourceVid())) {
                    includedInJobRun = true;
                }
            }

            joDto.setCrState(convertTo(ApiConstants.JOB_OBJECT_STATE.class, currentStep.getState()))
                    .setCrProgress(currentStep.getProgress())
                    .setCrProcessedItem(currentStep.getProcessedItem())
                    .setCrNewProcessedItem(currentStep.getNewProcessedItem())
                    .setCrTransporterModes(convertTo(ApiConstants.TRANSPORTER_MODE.class, currentStep.getTransporterModes()))
                    .setCrSpeed(currentStep.getSpeed())
                    .setCrDataTransferredUncompressed(currentStep.getDataTransferredUncompressed())
                    .setCrDuration(currentStep.getDuration())
                    .setCrTotalDuration(currentStep.getTotalDuration())
                    .setCrBandwidthLimit(currentStep.getBandwidthLimit())
                    .setCrNewProcessedItem(currentStep.getNewProcessedItem())
                    .setCrLogicalSteps(getLogicalStepsDtoList(currentStep.getLogicalSteps()))
                    .setCrActionName(crActionName)
                    .setIncludedInJobRun(includedInJobRun);

            // Waiting reasons other than DRIVE_BUSY show what the object waits for: for a backup
            // copy to tape, the last cartridge holding the target backup; for a recovery from
            // tape, the cartridge named by the step's waiting-for vid, with an empty name when it
            // no longer resolves.
            if (JobExecutionStep.STATE.WAITING == currentStep.getState() && currentStep.getWaitingReason() != null) {
                joDto.setWaitingReason(convertTo(ApiConstants.JOB_OBJECT_WAITING_REASON.class, currentStep.getWaitingReason()));
                if (JobExecutionStep.WAITING_REASON.DRIVE_BUSY != currentStep.getWaitingReason()) {
                    if (job.isBackupCopyToTape()) {
                        BackupObject targetBo = so.getTargetVid() == null ? null : (BackupObject) InventoryUtils.get(gr, so.getTargetVid());
                        if (targetBo != null) {
                            joDto.setWaitingForVid(currentStep.getWaitingForVid());
                            TapeCartridge targetCartridge = tapeCartridgeService.getLastCartridgeByBo(targetBo);
                            if (targetCartridge != null) {
                                joDto.setWaitingFor(targetCartridge.getName());
                            }
                        }
                    } else if (so.getJob().isRecoveryTapeBackup()) {
                        TapeCartridge waitingFor = (TapeCartridge) InventoryUtils.get(gr, currentStep.getWaitingForVid());
                        joDto.setWaitingForVid(currentStep.getWaitingForVid());
                        joDto.setWaitingFor(waitingFor != null ? waitingFor.getName() : "");
                    }
                }
            }

            if (currentStep.getStartedWaiting() != null) {
                // Remaining wait is the timeout minus the time already waited, clamped at 0: a
                // 60000 ms timeout after 45000 ms waited gives 15000, after 70000 ms gives 0. It
                // uses the wall clock, not the context's now.
                joDto.setRemainWaitingTime((currentStep.getWaitingTimeout() - (new DateTime().getMillis() - currentStep.getStartedWaiting().getMillis())));
                if (joDto.getRemainWaitingTime() < 0) {
                    joDto.setRemainWaitingTime(0L);
                }
            }
        } else {
            // Without a current step the row shows scheduled or on-demand with progress
            // PROGRESS_10000 and zero duration, limit, speed and data.
            joDto.setCrState(hasEnabledSchedules ? ApiConstants.JOB_OBJECT_STATE.SCHEDULED : ApiConstants.JOB_OBJECT_STATE.DEMAND)
                    .setCrProgress(CommonConstants.PROGRESS_10000)
                    .setCrDuration(0L)
                    .setCrBandwidthLimit(0L)
                    .setCrSpeed(0L)
                    .setCrDataTransferredUncompressed(0L);
        }

        if (lastRunStep != null) {
            ApiConstants.BACKUP_TYPE lrBackupType = null;
            // Full or incremental is shown only for backup-like jobs whose target tracks it:
            // ORACLERMAN jobs, tape targets, or a backup repository that keeps incrementals with
            // fulls. A step with no full-backup flag gives no type.
            if (Job.TYPE.BACKUP == job.getType() || Job.TYPE.BACKUP_COPY == job.getType() || Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE == job.getType() || Job.TYPE.FILE_LEVEL == job.getType()) {
                boolean hasBackupType = false;
                if (CommonConstants.HvType.ORACLERMAN == job.getHvType()) {
                    hasBackupType = true;
                } else {
                    Job.TARGET_STORAGE_TYPE targetStorageType = job.getTargetStorageType();
                    if (Job.TARGET_STORAGE_TYPE.TAPE == targetStorageType) {
                        hasBackupType = true;
                    } else {
                        String storageVid = so.getTargetStorageVid();
                        if (InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, storageVid) && backupService.isIncrementalWithFullBackup(InventoryTypeService.getIdFromVid(storageVid))) {
                            hasBackupType = true;
                        }
                    }
                }
                if (hasBackupType) {
                    lrBackupType = (lastRunStep.getFullBackup() == null) ? null : (lastRunStep.getFullBackup() ? ApiConstants.BACKUP_TYPE.FULL : ApiConstants.BACKUP_TYPE.INCREMENTAL);
                }
            }

            // Only a non-null skipped count is copied, so null leaves the row's value unchanged.
            if (lastRunStep.getSkippedItemsCount() != null) {
                joDto.setLrSkippedItems(lastRunStep.getSkippedItemsCount());
            }

            joDto.setLrStepVid(InventoryTypeService.toVid(lastRunStep))
                    .setLrState(convertTo(ApiConstants.JOB_OBJECT_STATE.class, lastRunStep.getState()))
                    .setLrSpeed(lastRunStep.getSpeed())
                    .setLrDataTransferredUncompressed(lastRunStep.getDataTransferredUncompressed())
                    .setLrDuration(lastRunStep.getDuration())
                    .setLrTotalDuration(lastRunStep.getTotalDuration())
                    .setLrBackupType(lrBackupType)
                    .setLrBandwidthLimit(lastRunStep.getBandwidthLimit())
                    .setLrTransporterModes(convertTo(ApiConstants.TRANSPORTER_MODE.class, lastRunStep.getTransporterModes()))
                    .setLrLogicalSteps(getLogicalStepsDtoList(lastRunStep.getLogicalSteps()))
                    .setLrBottleneckSourcePercent(lastRunStep.getBottleneckSourcePercent())
                    .setLrBottleneckSourceTransporterPercent(lastRunStep.getBottleneckSourceTransporterPercent())
                    .setLrBottleneckNetworkPercent(lastRunStep.getBottleneckNetworkPercent())
                    .setLrBottleneckTargetTransporterPercent(lastRunStep.getBottleneckTargetTransporterPercent())
                    .setLrBottleneckTargetWritePercent(lastRunStep.getBottleneckTargetWritePercent())
            ;
        } else {
            joDto.setLrState(null);
        }

        // The row's profiling flag follows the job option, with null counting as off.
        joDto.setLrProfilingEnabled(Boolean.TRUE.equals(job.getJobOptions().isProfilingEnabled()));

        // A source that no longer resolves is shown by its vid with UNKNOWN power state. A
        // physical backup object source takes its CPU architecture from its last savepoint's
        // metadata, and a metadata failure aborts the row with a RuntimeException that collect
        // wraps; VM-like sources supply power state and architecture directly.
        Identifiable jobSourceItem = InventoryUtils.get(gr, so.getSourceVid());
        if (jobSourceItem == null) {
            joDto.setSourceName(so.getSourceVid());
            joDto.setSourcePowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN);
        } else {
            if (jobSourceItem instanceof BackupObject bo) {
                if (bo.getHvType() == CommonConstants.HvType.PHYSICAL) {
                    Savepoint sp = bo.getLastSavepoint();
                    try {
                        SavepointMetadata savepointMetadata = savepointService.getSavepointMetadata(sp);
                        if (savepointMetadata != null) {
                            joDto.setCpuArchitecture(savepointMetadata.getCpuArchitecture());
                        }
                    } catch (SavepointServiceException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (jobSourceItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobSourceItem).getPowerState();
                joDto.setSourcePowerState(convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, powerState));
                ApiConstants.ARCH cpuArchitecture = ((VmSummaryProvider) jobSourceItem).getCpuArchitecture();
                joDto.setCpuArchitecture(cpuArchitecture);
            }
            joDto.setSourceName(jobSourceItem.getName()).setSourceSubType(InventoryTypeService.getSubType(jobSourceItem));
        }
        joDto.setSourceVid(so.getSourceVid())
                .setTargetVid(so.getTargetVid());
        // A resolvable target gives name, subtype and power state; for tape targets the
        // completed-savepoint flag is read with the target cast to BackupObject, and a tape
        // failure is only reported. A missing target falls back to the stored target name or to a
        // name generated from the job's naming type.
        Identifiable jobTargetItem = InventoryUtils.get(gr, so.getTargetVid());
        if (jobTargetItem != null) {
            joDto.setTargetName(jobTargetItem.getName());
            joDto.setTargetSubType(InventoryTypeService.getSubType(jobTargetItem));
            if (jobTargetItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobTargetItem).getPowerState();
                joDto.setTargetPowerState(convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, powerState));
            }
            if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                try {
                    boolean hasCompleteSavepoint = tapeBackupService.hasCompleteSavepoint((BackupObject) jobTargetItem);
                    joDto.setHasCompletedSavepoint(hasCompleteSavepoint);
                } catch (TapeBackupServiceException e) {
                    alerter.error(e);
                }
            }

        } else {
            String targetName = so.getTargetName();
            if (targetName == null) {
                targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), jobSourceItem == null ? "" : jobSourceItem.getName(), so.getTargetName());
            }
            joDto.setTargetName(targetName);
        }

        // A screenshot path is built only for a non-empty name; the tenant id is the remote
        // tenant's uuid when the request comes through a remote MSP, otherwise the local tenant
        // identifier.
        String screenshotName = (lastRunStep == null) ? null : lastRunStep.getVerificationScreenshotName();
        joDto.setScreenshotName(screenshotName);
        if (!StringUtils.isEmpty(screenshotName)) {
            String screenshotPath;
            String tid = DownloadUtils.isRequestFromRemoteMsp() ? DownloadUtils.getRemoteTenantUuid() : MultitenancyInfoService.getTenantIdentifier();
            screenshotPath = CommonUtils.userdataToWebPath2(tid, "screenshot-data", joDto.getScreenshotName());
            joDto.setScreenshotPath(screenshotPath);
        }
        // Without a last-run step verification shows WAITING, and flash boot shows WAITING without
        // runtime info.
        joDto.setVerificationState(lastRunStep == null ? ApiConstants.VM_VERIFICATION_STATE.WAITING : convertTo(ApiConstants.VM_VERIFICATION_STATE.class, lastRunStep.getVerificationState()));

        JobObjectRuntimeInfo jobObjectRuntimeInfo = so.getJobObjectRuntimeInfo();
        joDto.setFlashBootState(jobObjectRuntimeInfo == null ? ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.WAITING : convertTo(ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.class, jobObjectRuntimeInfo.getStatus()));
        CommonConstants.HvType hvType = so.getJob().getHvType();
        final JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
        // Source type comes from the integration of the job's hypervisor type;
        // setObjectHvTypeForBackupObject below fills it only if this left it null.
        joDto.setSourceType(integration.getSourceType(so));
        joDto.setLastFullFailed(jobExecutionStepService.checkLastFullFailed(job, so.getSourceVid()));

        joDto.setType(ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE.JOB_OBJECT_PROCESS);

        // Object hypervisor type is read from the target, or from the source when the target does
        // not resolve, and only backup objects supply it; the infected count needs a backup object
        // target.
        if (ransomwareScanConfigurationService.isRansomwareScanAfterBackupEnabled(hvType, jobType)) {
            final Identifiable target = InventoryUtils.get(gr, joDto.getTargetVid());
            setObjectHvTypeForBackupObject(joDto, target != null ? target : InventoryUtils.get(gr, joDto.getSourceVid()));
            if (target instanceof BackupObject) {
                BackupObject backupObject = (BackupObject) target;
                joDto.setInfectedSavepointCount(getTotalInfectedSavepoints(backupObject.getSavepoints()));
            }
        }

        return joDto;
    }

    /**
     * Copies a backup object's hypervisor type and, when the row has none yet, its source type
     * name; other identifiables are ignored.
     */
    private void setObjectHvTypeForBackupObject(final JobObjectInfoDto joDto, final Identifiable identifiable) {
        if (!(identifiable instanceof BackupObject)) {
            return;
        }
        final BackupObject backupObject = (BackupObject) identifiable;
        final CommonConstants.HvType objectHvType = backupObject.getHvType();
        if (objectHvType != null) {
            joDto.setObjectHvType(convertTo(ApiConstants.HvType.class, objectHvType));
        }

        if (joDto.getSourceType() == null && backupObject.getSourceType() != null) {
            joDto.setSourceType(backupObject.getSourceType().name());
        }
    }

    /**
     * Counts savepoints whose latest scan status is INFECTED; an error on one savepoint is
     * reported and that savepoint is skipped.
     */
    private int getTotalInfectedSavepoints(List<Savepoint> savepoints) {
        int count = 0;
        for (Savepoint savepoint : savepoints) {
            try {
                SavepointRansomwareScan.SCAN_STATUS lastScanStatus = savepoint.getLastSavepointRansomwareScanStatus();
                if (SavepointRansomwareScan.SCAN_STATUS.INFECTED.equals(lastScanStatus)) {
                    count++;
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return count;
    }

    /**
     * Builds the pre- or post-job row. A missing step gives null state, zero duration, an empty
     * logical-step list and progress PROGRESS_10000; the vid is built from the type name and the
     * given id.
     */
    private JobProcessInfoDto createJobRunDto(final JobProcessExecutionStep currentStep, final JobProcessExecutionStep lastRunStep,
                                              final ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE type, long id) {

        return new JobProcessInfoDto().setStepId(InventoryTypeService.toVid(type.name(), id))
                .setStepName((ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE.PRE_JOB_PROCESS == type) ?
                        Lang.get("services.jobrunner.job.action.pre.job.run") :
                        Lang.get("services.jobrunner.job.action.post.job.run"))
                .setCrState(currentStep != null ? convertTo(ApiConstants.JOB_PROCESS_STATE.class, currentStep.getState()) : null)
                .setCrProgress(currentStep != null ? currentStep.getProgress() : CommonConstants.PROGRESS_10000)
                .setLrState(lastRunStep != null ? convertTo(ApiConstants.JOB_PROCESS_STATE.class, lastRunStep.getState()) : null)
                .setCrTotalDuration(currentStep != null ? currentStep.getTotalDuration() : 0L)
                .setLrTotalDuration(lastRunStep != null ? lastRunStep.getTotalDuration() : 0L)
                .setJobExecutionStepState(currentStep != null ? currentStep.getState().name() : null)
                .setType(type)
                .setCrLogicalSteps(currentStep != null ? getJobProcessLogicalStepsDtoList(currentStep.getLogicalSteps()) : new ArrayList<>())
                .setLrLogicalSteps(lastRunStep != null ? getJobProcessLogicalStepsDtoList(lastRunStep.getLogicalSteps()) : new ArrayList<>());
    }


    /**
     * RPO comes from the target VM when it resolves and has one, else -1, always in seconds. Step
     * state prefers the current step, falls back to the last one, and stays unset when neither has
     * a state.
     */
    private void updateRealtimeReplicationJobFields(JobObjectInfoDto joDto, JobObject jobObject, JobExecutionStep currentStep, JobExecutionStep lastRunStep) {
        final RealtimeReplicationAware targetVm = (RealtimeReplicationAware) InventoryUtils.get(gr, jobObject.getTargetVid());
        int rpoValue = targetVm != null && targetVm.getRpo() != null ? targetVm.getRpo() : -1;
        joDto.setCrRpoValue(rpoValue)
                .setRpoType(ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE.SECOND);

        if (currentStep != null && currentStep.getState() != null) {
            joDto.setJobExecutionStepState(convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class, currentStep.getState()));
        } else if (lastRunStep != null && lastRunStep.getState() != null) {
            joDto.setJobExecutionStepState(convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class, lastRunStep.getState()));
        }
    }


    /**
     * Merges the three id sets into one dto per id, setting a used-as flag for each role the id
     * appears in; id 7 in the source and proxy sets becomes one dto with both flags. In the source
     * and target sets id 0 becomes an auto placeholder without a host lookup, and ids whose host
     * no longer exists are dropped.
     */
    private Collection<TransporterInfoDto> resolveTransporters(Set<Long> usedSourceTransporterIds, Set<Long> usedTargetTransporterIds, Set<Long> usedProxyTransporterIds) {
        Map<Long, TransporterInfoDto> transporterDtos = new HashMap<>(4);

        // sources
        for (Long id : usedSourceTransporterIds) {
            TransporterInfoDto dto = null;
            if (id.longValue() == 0L) {// auto
                dto = new TransporterInfoDto().setAuto(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsSource(true);
                }
            }

            if (dto != null) {
                transporterDtos.put(id, dto);
            }
        }

        // targets
        for (Long id : usedTargetTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);
            if (dto != null) {
                dto.setUsedAsTarget(true);
            } else {
                if (id.longValue() == 0L) {// auto
                    dto = new TransporterInfoDto().setAuto(true);
                } else {
                    TransporterHost th = gr.get(TransporterHost.class, id);
                    if (th != null) {
                        dto = wrapTransporter(th);
                        dto.setUsedAsTarget(true);
                    }
                }
                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }

        // Proxy ids are always looked up as hosts; an id not seen earlier and not found is
        // dropped.
        for (Long id : usedProxyTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);
            if (dto != null) {
                dto.setUsedAsProxy(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsProxy(true);
                }
                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }

        return transporterDtos.values();
    }

    /**
     * Load comes from the transporter service; an invalid response reports load 0.
     */
    private TransporterInfoDto wrapTransporter(TransporterHost th) {
        TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
        return new TransporterInfoDto()
                .setVid(InventoryTypeService.toVid(th))
                .setName(th.getName())
                .setAuto(false)
                .setState(convertTo(ApiConstants.STATE.class, th.getState()))
                .setMaxLoadFactor(th.getLoadFactor())
                .setCurrentTotalLoad(response.isValid() ? response.getCurrentLoad() : 0)
                ;
    }

    /**
     * Only vids resolving to a Storage become dtos and others are skipped; an ArrayList is
     * returned so callers can append custom storages.
     */
    private Collection<StorageInfoDto> resolveStorage(Set<String> usedStorageVids) {
        List<StorageInfoDto> storageDtos = new ArrayList<>(usedStorageVids.size());
        for (String storageVid : usedStorageVids) {
            Identifiable storageIdentifiable = InventoryUtils.get(gr, storageVid);

            if (storageIdentifiable != null && (storageIdentifiable instanceof Storage)) {
                Storage storage = (Storage) storageIdentifiable;
                StorageInfoDto dto = new StorageInfoDto()
                        .setVid(storageVid)
                        .setName(storage.getName())
                        .setFree(storage.getFreeSpace())
                        .setSize(storage.getCapacity())
                        .setInfiniteSize(!storage.hasCapacity())
                        .setUsed(storage.getAllocated())
                        .setOnline(storage.isOnline())
                        .setState(convertTo(ApiConstants.STATE.class, storage.getState()))
                        .setType(storage.getTypeName())
                        .setLocation(storage.getLocationName())
                ;
                storageDtos.add(dto);
            } else {
                // currently no action
            }
        }
        return storageDtos;
    }

    /**
     * Adds the jobs of every group nested anywhere below targetGroup, not targetGroup itself, by
     * walking each bucket's parent chain. checkedGroups stops the walk when a parent repeats, so a
     * cyclic hierarchy cannot loop forever. With a null target only groups without a parent
     * qualify, and the null bucket of ungrouped jobs is never added.
     */
    private void collectJobs(Group targetGroup, Map<Long, List<JobInfoDto>> groupToJobs, List<JobInfoDto> childJobs) {
        for (Long groupId : groupToJobs.keySet()) {
            if (groupId == null) {
                continue;
            }
            Group group = gr.get(Group.class, groupId);

            boolean isGroupUnderTarget = (group.getGroup() == null && targetGroup == null);

            if (targetGroup != null) {
                Group parent = group.getGroup();
                Set<Long> checkedGroups = new HashSet<>(5);
                while (parent != null) {
                    if (parent.getId().equals(targetGroup.getId())) {
                        isGroupUnderTarget = true;
                        break;
                    } else {
                        checkedGroups.add(parent.getId());
                        if (parent.getGroup() != null && checkedGroups.contains(parent.getGroup().getId())) {
                            break;
                        }
                        parent = parent.getGroup();
                    }
                }
            }

            if (isGroupUnderTarget) {
                childJobs.addAll(groupToJobs.get(group.getId()));
            }
        }
    }

    /**
     * The first execution is treated as the newest. A terminal one is the last run with no current
     * run; a running one is the current run with the second entry, if any, as last run; a
     * just-created one gives no current run and the second entry as last run. No executions gives
     * (null, null).
     */
    private Pair<JobExecution, JobExecution> getTwoLastExecutions(Job job) throws JobExecutionServiceException {
        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithSkipped(job);
        JobExecution lastRun = null;
        JobExecution currentRun = null;
        if (!jobExecutions.isEmpty()) {
            JobExecution current = jobExecutions.get(0);
            boolean isCurrentTerminal = JobExecution.STATE.isTerminal(current.getState());
            boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(current.getState());
            if (isCurrentTerminal) {
                currentRun = null;
                lastRun = current;
            } else {
                currentRun = isCurrentJustCreated ? null : current;
                lastRun = jobExecutions.size() == 2 ? jobExecutions.get(1) : null;
            }
        }
        return new ImmutablePair(currentRun, lastRun);
    }

    /**
     * Keeps jobs whose type the user may view, but only for a user token; any other
     * authentication, or none, returns the list unchanged, as does a null or empty list.
     */
    private List<Job> filterJobsByPermissions(final List<Job> jobs) {
        if (CollectionUtils.isNullOrEmpty(jobs)) {
            return jobs;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (!(authentication instanceof UserAuthenticationToken)) {
            return jobs;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        return jobs.stream().filter(j -> JobSecurityCheckService.hasView(auth, j.getType())).collect(Collectors.toList());
    }

    /**
     * Walks every available repository, its backup objects and their savepoints through nested
     * callbacks, building the tree as it goes. Savepoints expiring before the time captured at the
     * start are left out unless requested; those without expiration are kept. Checked backup
     * exceptions inside the callbacks become RuntimeException and leave the method as
     * JobSummaryServiceException.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListSavepointsResponse listSavepoints(ListSavepointsRequest request) throws JobSummaryServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();

            final boolean includeExpiredSavepoints = request.isIncludeExpiredSavepoints();

            ListSavepointsResponse response = new ListSavepointsResponse().setBackupRepositories(new ArrayList<>());

            backupService.getAvailableRepositories(repositoryItem -> {
                BackupRepository backupRepository = repositoryItem;
                // The repository entry is added before its objects are loaded, so a repository
                // without objects still appears with an empty list.
                ListSavepointsResponse.BackupRepositoryInfo backupRepositoryInfo = new ListSavepointsResponse.BackupRepositoryInfo()
                        .setId(backupRepository.getId())
                        .setVid(InventoryTypeService.toVid(backupRepository))
                        .setName(backupRepository.getName())
                        .setBackupObjects(new ArrayList<>(256));

                response.getBackupRepositories().add(backupRepositoryInfo);

                try {
                    backupService.getByRepository(backupRepository, objectItem -> {
                        BackupObject backupObject = objectItem;
                        ListSavepointsResponse.BackupObjectInfo backupObjectInfo = new ListSavepointsResponse.BackupObjectInfo()
                                .setId(backupObject.getId())
                                .setVid(InventoryTypeService.toVid(backupObject))
                                .setName(backupObject.getName())
                                .setSavepoints(new ArrayList<>())
                                ;
                        backupRepositoryInfo.getBackupObjects().add(backupObjectInfo);

                        try {
                            backupService.getByBackupObject(backupObject, savepointItem -> {
                                Savepoint savepoint = savepointItem;
                                if (!includeExpiredSavepoints) {
                                    DateTime expirationDate = savepoint.getExpirationDate();
                                    if (expirationDate != null && expirationDate.isBefore(now)) {
                                        return;
                                    }
                                }

                                // Dates are sent as String.valueOf of the values, and null when
                                // absent.
                                ListSavepointsResponse.SavepointInfo savepointInfo = new ListSavepointsResponse.SavepointInfo()
                                        .setId(savepoint.getId())
                                        .setVid(InventoryTypeService.toVid(savepoint))
                                        .setName(savepoint.getName())
                                        .setUuid(savepoint.getUuid())
                                        .setAdded(savepoint.getCreated() == null ? null : String.valueOf(savepoint.getCreated()))
                                        .setExpired(savepoint.getExpirationDate() == null ? null : String.valueOf(savepoint.getExpirationDate()))
                                        .setType(convertTo(ApiConstants.SAVEPOINT_TYPE.class, savepoint.getType()))
                                        .setConsumed(savepoint.getConsumed())
                                        .setChecked(savepoint.getChecked() == null ? null : String.valueOf(savepoint.getChecked()))
                                        .setCheckState(convertTo(ApiConstants.CHECK_STATE.class, savepoint.getCheckState()))
                                        ;

                                backupObjectInfo.getSavepoints().add(savepointInfo);
                            });
                        } catch (BackupServiceException e) {
                            throw new RuntimeException(e);
                        }
                    });
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            });
            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Visits every job through gr.iterateAll and lists, per job object, its savepoints and source
     * details via collectSavepointInfo.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListJobSavepointsResponse listJobSavepoints() {
        List<ListJobSavepointsResponse.JobInfo> jobInfoList = new ArrayList<>();
        gr.iterateAll(Job.class, (item) -> collectSavepointInfo(item, jobInfoList));
        return new ListJobSavepointsResponse(jobInfoList);
    }

    /**
     * For each job object whose source resolves: savepoints come from a target implementing
     * HasSavepoints, or are empty when the target is missing or the lookup fails; a backup object
     * source adds its latest savepoint's hardware uuid, and a hypervisor-aware source is described
     * by its integration. Any other target or source type throws FeatureNotSupportedException and
     * stops the whole listing.
     */
    private void collectSavepointInfo(Job job, List<ListJobSavepointsResponse.JobInfo> jobInfoList) {
        List<ListJobSavepointsResponse.JobObjectInfo> jobObjectInfoList = new ArrayList<>();
        List<JobObject> jobObjects = job.getObjects();
        if (jobObjects != null) {
            for (JobObject jobObject : jobObjects) {
                Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
                if (sourceItem == null) {
                    continue;
                }

                Identifiable target = InventoryUtils.get(gr, jobObject.getTargetVid());
                List<ListJobSavepointsResponse.SavepointInfo> savepointInfoList;
                if (target == null) {
                    savepointInfoList = Collections.emptyList();
                } else if (target instanceof HasSavepoints) {
                    List<ShortSavepointInfo> shortSavepointInfoList = null;
                    try {
                        shortSavepointInfoList = savepointService.getBasicSavepointInfo(InventoryTypeService.toVid(target));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }
                    if (shortSavepointInfoList != null) {
                        savepointInfoList = new ArrayList<>(shortSavepointInfoList.size());
                        for (ShortSavepointInfo info : shortSavepointInfoList) {
                            savepointInfoList.add(new ListJobSavepointsResponse.SavepointInfo(info.getVid(), info.getUuid(),
                                    info.getName(), String.valueOf(info.getHwVersion()), info.getHwUuid(),
                                    info.getCreated().toString()));
                        }
                    } else {
                        savepointInfoList = Collections.emptyList();
                    }
                } else {
                    throw new FeatureNotSupportedException("unsupported target item: " + jobObject.getTargetVid());
                }

                ListJobSavepointsResponse.JobObjectInfo jobObjectInfo;
                if (sourceItem instanceof BackupObject) {
                    Savepoint latestSp = null;
                    try {
                        latestSp = savepointService.getLatestSavepoint(InventoryTypeService.toVid(sourceItem));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }
                    jobObjectInfo = new ListJobSavepointsResponse.JobObjectInfo(jobObject.getSourceVid(), sourceItem.getName(),
                            latestSp == null ? null : latestSp.getHwUuid(), ((BackupObject) sourceItem).getUuid());
                } else if (sourceItem instanceof HypervisorTypeAware) {
                    CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();

                    JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
                    jobObjectInfo = integration.collectJobObjectInfo(sourceItem);
                } else {
                    throw new FeatureNotSupportedException("unsupported source item: " + jobObject.getSourceVid());
                }
                jobObjectInfo.setSavepointList(savepointInfoList);
                jobObjectInfoList.add(jobObjectInfo);
            }
        }

        ListJobSavepointsResponse.JobInfo jobInfo = new ListJobSavepointsResponse.JobInfo(job.getId(), job.getName(),
                convertTo(ApiConstants.JOB_TYPE.class, job.getType()), convertTo(ApiConstants.HvType.class, job.getHvType()),
                jobObjectInfoList);

        jobInfoList.add(jobInfo);
    }

    /**
     * Runs the processed-VMs operation bean with the request as given.
     */
    public GetProcessedVmsResponse getProcessedVms(final GetProcessedVmsRequest request) {
        return getProcessedVmsOperation.run(request);
    }

    /**
     * Converts logical steps to dtos; null or empty input gives an empty list. A running step is
     * measured to now, a finished one to its finish, and a step missing either end gets no
     * duration. The INIT step also gets its job execution step's duration, measured to now while
     * that has not finished.
     */
    private List<LogicalStepDto> getLogicalStepsDtoList(final List<LogicalStep> logicalSteps) {
        List<LogicalStepDto> logicalStepDtoList = new ArrayList<>();
        if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
            return logicalStepDtoList;
        }
        for (LogicalStep logicalStep : logicalSteps) {
            LogicalStepDto logicalStepDto = new LogicalStepDto()
                    .setId(logicalStep.getId())
                    .setStep(convertTo(LogicalStepDto.STEP.class, logicalStep.getStep()))
                    .setState(convertTo(LogicalStepDto.STATE.class, logicalStep.getState()))
                    .setProcessedItem(logicalStep.getProcessedItem())
                    .setNewProcessedItem(logicalStep.getNewProcessedItem())
                    .setStarted(logicalStep.getStarted())
                    .setFinished(logicalStep.getFinished())
                    .setRunCount(logicalStep.getRunCount())
                    .setProcessedProgress(logicalStep.getProcessedProgress())
                    .setMaxProgress(logicalStep.getMaxProgress())
                    .setStartedJobExecutionStep(logicalStep.getStartedJobExecutionStep())
                    .setFinishedJobExecutionStep(logicalStep.getFinishedJobExecutionStep())
                    .setStateJobExecutionStep(convertTo(LogicalStepDto.STATE.class, logicalStep.getStateJobExecutionStep()))
            ;

            DateTime startedTime = logicalStep.getStarted();
            DateTime finishTime = logicalStep.isRunning() ? DateTime.now() : logicalStep.getFinished();
            if (startedTime != null && finishTime != null) {
                logicalStepDto.setDuration(getDuration(startedTime, finishTime));
            }

            if (logicalStep.getStep() == LogicalStep.STEP.INIT) {
                DateTime startedJobExecutionStepTime = logicalStep.getStartedJobExecutionStep();
                DateTime finishedJobExecutionStepTime = Objects.isNull(logicalStep.getFinishedJobExecutionStep()) ? DateTime.now() : logicalStep.getFinishedJobExecutionStep();
                if (startedJobExecutionStepTime != null && finishedJobExecutionStepTime != null) {
                    logicalStepDto.setDurationJobExecutionStep(getDuration(startedJobExecutionStepTime, finishedJobExecutionStepTime));
                }
            }

            logicalStepDtoList.add(logicalStepDto);
        }
        return logicalStepDtoList;
    }

    /**
     * Same conversion for process logical steps, whose progress is reported against a fixed
     * maximum of 100.
     */
    private List<JobProcessLogicalStepDto> getJobProcessLogicalStepsDtoList(final List<JobProcessLogicalStep> logicalSteps) {
        List<JobProcessLogicalStepDto> logicalStepDtoList = new ArrayList<>();
        if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
            return logicalStepDtoList;
        }
        for (JobProcessLogicalStep logicalStep : logicalSteps) {
            JobProcessLogicalStepDto logicalStepDto = new JobProcessLogicalStepDto()
                    .setId(logicalStep.getId())
                    .setStep(convertTo(JobProcessLogicalStepDto.STEP.class, logicalStep.getStep()))
                    .setState(convertTo(JobProcessLogicalStepDto.STATE.class, logicalStep.getState()))
                    .setStarted(logicalStep.getStarted())
                    .setFinished(logicalStep.getFinished())
                    .setRunCount(logicalStep.getRunCount())
                    .setProcessedProgress(logicalStep.getProgress())
                    .setMaxProgress(100)
            ;

            DateTime startedTime = logicalStep.getStarted();
            DateTime finishTime = logicalStep.isRunning() ? DateTime.now() : logicalStep.getFinished();
            if (startedTime != null && finishTime != null) {
                logicalStepDto.setDuration(getDuration(startedTime, finishTime));
            }

            logicalStepDtoList.add(logicalStepDto);
        }
        return logicalStepDtoList;
    }

    /**
     * An end before the start returns 0, since a Joda Interval rejects such a pair with
     * IllegalArgumentException.
     */
    private long getDuration(DateTime startedTime, DateTime finishTime) {
        if (finishTime.isBefore(startedTime)) {
            return 0;
        }
        return new Interval(startedTime, finishTime).toDurationMillis();
    }

    /**
     * Per-day minimum speeds for the given number of days ending at endTime. The first window
     * starts at endTime minus days plus one second; each covers one day, start inclusive and end
     * exclusive, and is labelled with its end minus one second. For days = 2 the labels are
     * endTime minus one day and endTime. Within a window each job keeps its lowest speed and the
     * name of its first entry.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobSpeedStatisticDto> getJobSpeedInSpecificRangeDay(final int days, final DateTime endTime) throws JobSummaryServiceException {
        try {
            final List<JobSpeedStatisticDto> responseList = new ArrayList<>();
            DateTime startTime = endTime.plusDays(-days).plusSeconds(1);
            final List<JobSpeedInfoDto> speedInfoList = jobSummaryDao.getJobsSpeedInfo(startTime, endTime);
            for (int i = 0; i < days; i++) {
                final DateTime start = startTime;
                final DateTime end = startTime.plusDays(1);
                final List<JobSpeedInfoDto> collect = speedInfoList.stream().
                        filter(temp -> temp.getDate().compareTo(start) >= 0 && temp.getDate().compareTo(end) < 0)
                        .collect(Collectors.toList());
                // lowest speed per job within the day
                final List<JobSpeedInfoDto> checkingList = new ArrayList<>();
                for (JobSpeedInfoDto dto : collect) {
                    // Linear search over the jobs already seen, so a day with n entries costs up
                    // to n squared comparisons; each job appears once in checkingList.
                    JobSpeedInfoDto speedInfo = checkingList.stream().filter(temp -> temp.getJobId().equals(dto.getJobId())).findAny().orElse(null);
                    if (speedInfo == null) {
                        speedInfo = new JobSpeedInfoDto();
                        speedInfo.setJobName(dto.getJobName());
                        speedInfo.setJobId(dto.getJobId());
                        speedInfo.setSpeed(dto.getSpeed());
                        checkingList.add(speedInfo);
                    } else {
                        if (dto.getSpeed() < speedInfo.getSpeed()) {
                            checkingList.stream().filter(temp -> temp.getJobId().equals(dto.getJobId())).forEach(temp -> {
                                temp.setSpeed(dto.getSpeed());
                            });
                        }
                    }
                }
                final JobSpeedStatisticDto response = new JobSpeedStatisticDto(end.minusSeconds(1), checkingList);
                responseList.add(response);
                startTime = end;
            }
            return responseList;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Uses the context map when the caller shares one, so even a failed count of 0 is reused for
     * that key for the rest of the call.
     */
    int getTotalJobSameType(Job job, SummaryContext context) {
        Map<String, Integer> counts = context.getSameJobTypeCounts();
        return counts != null ?
                counts.computeIfAbsent(jobTypeKey(job), k -> getTotalJobSameType(job)) :
                getTotalJobSameType(job);
    }

    /**
     * Same caching for the scan-after-backup setting, keyed by hypervisor and job type.
     */
    boolean isRansomwareScanAfterBackupEnabled(Job job, SummaryContext context) {
        Map<String, Boolean> enabled = context.getRansomwareScanAfterBackupEnabled();
        return enabled != null ?
                enabled.computeIfAbsent(jobTypeKey(job), k ->
                        ransomwareScanConfigurationService.isRansomwareScanAfterBackupEnabled(job.getHvType(), job.getType())) :
                ransomwareScanConfigurationService.isRansomwareScanAfterBackupEnabled(job.getHvType(), job.getType());
    }

    /**
     * Joins the string forms of the hypervisor type and job type with a slash, giving one key per
     * type pair.
     */
    private static String jobTypeKey(Job job) {
        return job.getHvType() + "/" + job.getType();
    }

    /**
     * Counts jobs with equal hypervisor type and job type through a filter with two equality
     * criteria; any failure is reported and 0 returned.
     */
    private int getTotalJobSameType(Job job) {
        int sameJobTypeCount = 0;
        try {
            DataFilter filter = DataFilter.createSortedBy(JobFilter.NAME);
            DataFilterCriterion criterion = DataFilterCriterion.create(JobFilter.HV_TYPE.toString(), DataFilterCriterion.TYPE.EQ).setValue(String.valueOf(job.getHvType()));
            DataFilterCriterion criterion1 = DataFilterCriterion.create(JobFilter.TYPE.toString(), DataFilterCriterion.TYPE.EQ).setValue(String.valueOf(job.getType()));
            ArrayList<DataFilterCriterion> criteria = new ArrayList<>();
            criteria.add(criterion);
            criteria.add(criterion1);
            filter.setCriteria(criteria);
            sameJobTypeCount = gr.getInstanceCount(Job.class, FilterUtils.convertCriteria(JobFilter.class, filter));
        } catch (Throwable t) {
            alerter.error(t);
        }
        return sameJobTypeCount;
    }

    /**
     * True at the first backup target whose latest savepoint's encryption differs from the current
     * options; no such target, or any failure, gives false.
     */
    private boolean isChangedEncryptionFromTargetInfo(List<JobObjectInfoDto> objects, JobOptions jobOptions) {
        try {
            for (JobObjectInfoDto object : objects) {
                String vid = object.getTargetVid();
                if (vid != null && InventoryTypeService.isBackup(vid)) {
                    Long lastSavepointId = savepointService.getLatestSavepointId(vid);
                    if (savepointEncryptionOptionsService.isChangedEncryptionFromSavepoint(lastSavepointId, jobOptions)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Lists jobs from the DAO and, for running jobs whose type supports it, replaces the last-run
     * speed with the live speed; a failure there is ignored and leaves that job's DAO value.
     */
    @Transactional(readOnly = true)
    public GetJobListResponse getListJobs(final GetJobListRequest request) throws JobSummaryServiceException {
        try {
            GetJobListResponse response = jobSummaryDao.getJobsByCriteria(request);
            for (JobBasicInfoDto dto : response.getData()) {
                if (JobBasicInfoDto.JOB_STATUS.RUNNING.equals(dto.getJobStatus()) && isJobSpeedSupported(dto.getJobType(), dto.getHvType())) {
                    try {
                        dto.setLastRunSpeed(getCurrentSpeedByJobId(dto.getId()));
                    } catch (Throwable e) {
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Site recovery jobs never show speed, replication jobs only when their hypervisor's
     * integration supports it, and all other types do. The integration is looked up even when the
     * job type makes it unnecessary.
     */
    private boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        final JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(convertTo(CommonConstants.HvType.class, hvType));
        return !(ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType) ||
                (ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) && !integration.supportsJobSpeedForReplicationJob()));
    }

    /**
     * Returns the average speed of the last live report in the list while data copy is in
     * progress; null when the job is not copying or has no reports yet.
     */
    public Long getCurrentSpeedByJobId(Long jobId) throws JobSummaryServiceException {
        try {
            Long jobSpeed = null;
            Job job = gr.get(Job.class, jobId);
            LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
            if (jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                final List<JobDataCopyReport> jobLiveDataCopyReports = jobRunStatistics.getJobLiveDataCopyReports();
                if (!jobLiveDataCopyReports.isEmpty()) {
                    final JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
                    jobSpeed = jobDataCopyReport.getAverageSpeed();
                }
            }
            return jobSpeed;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Runs the retention-rendering operation bean with the given execution and options.
     */
    public String renderRetentionPolicy(final JobExecution jobExecution, final JobOptions jobOptions) {
        return renderJobExecutionRetentionPolicyOperation.run(jobExecution, jobOptions);
    }

    /**
     * Short summary holding only run state, progress and last-run VM counts; it sets no status and
     * never touches objects, storages or transporters.
     */
    private JobShortInfoDto collectShort(Job job, @N JobExecution currentRun, @N JobExecution lastRun) throws JobSummaryServiceException {
        try {
            JobShortInfoDto dto = new JobShortInfoDto();
            dto.setName(job.getName())
                    .setId(job.getId())
                    .setEnabled(job.getEnabledForProcessing());

            if (currentRun != null) {
                JobExecutionSummary summary = currentRun.getSummary();
                dto.setCrState(JobInfoDto.STATE.RUNNING)
                        .setCrProgress(summary.getProgress());
            } else {
                dto.setCrState(job.hasEnabledSchedules() ? JobInfoDto.STATE.WAITING_SCHEDULE : JobInfoDto.STATE.WAITING_DEMAND);
            }

            if (lastRun != null) {
                JobExecutionSummary summary = lastRun.getSummary();
                JobExecution.STATE lastRunState = lastRun.getState();

                dto.setHasLastRun(true)
                        .setLrState(convertTerminalState(lastRunState))
                        .setLrVmOk(summary.getVmOkCount())
                        .setLrVmFailed(summary.getVmFailedCount())
                        .setLrVmStopped(summary.getVmStoppedCount())
                        .setLrVmSkipped(summary.getVmSkippedCount())
                ;
            } else {
                dto.setHasLastRun(false);
            }

            return dto;
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Runs the logical-steps operation bean; a null execution id is passed through to it.
     */
    public JobLogicalStepInfoDto getJobLogicalStepInfo(final Job job, @N final Long jobExecutionId) throws JobSummaryServiceException {
        return getLogicalStepsOperation.run(job, jobExecutionId);
    }

}
