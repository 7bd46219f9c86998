package com.company.product.services.job.management.core;

import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.event.EventConstants;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.StopAllJobVmsRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.dto.SourceObjectVids;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.JobMovedFromGroupEvent;
import com.company.product.services.job.management.core.events.JobMovedToGroupEvent;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.CheckJobContainsReferencesOperation;
import com.company.product.services.job.management.core.operations.EnableJobOperation;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.management.core.operations.ManageJobLockingOperation;
import com.company.product.services.job.management.core.operations.MergeJobOperation;
import com.company.product.services.job.management.core.operations.RemoveJobOperation;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.job.management.core.operations.UpdateSavepointExpirationDateOnMigrateJobRetention;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The entry point to jobs: saving, removing, enabling, running and stopping them, and the queries
 * the rest of the product makes about jobs and their objects.
 */
@Service
public class JobService {

    /**
     * What remove did with the job, by the names of RemoveJobResponseDto.REMOVE_JOB_RESULT: OK when the job is removed (the removal
     * of its targets, where asked, is queued as a task of its own).
     */
    public enum REMOVE_JOB_RESULT {
        OK
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobDao jobDao;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Lazy
    private SaveJobOperation saveJobOperation;

    @Autowired
    @Lazy
    private MergeJobOperation mergeJobOperation;

    @Autowired
    @Lazy
    private RemoveJobOperation removeJobOperation;

    @Autowired
    @Lazy
    private EnableJobOperation enableJobOperation;

    @Autowired
    @Lazy
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    @Lazy
    private CheckJobContainsReferencesOperation checkJobContainsReferencesOperation;

    @Autowired
    @Lazy
    private ManageJobLockingOperation manageJobLockingOperation;

    @Autowired
    @Lazy
    private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;

    @Autowired
    @Lazy
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    @Lazy
    private JobSchedulingService jobSchedulingService;

    @Autowired
    @Lazy
    private JobSchedulePropertiesService jobSchedulePropertiesService;

    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    @Autowired
    @Lazy
    private SavepointService savepointService;

    @Autowired
    @Lazy
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Autowired
    @Lazy
    private SettingsService settingsService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    // Reading jobs.

    @Transactional(readOnly = true)
    public String getJobName(Long id) {
        return jobDao.getJobName(id);
    }

    @Transactional(readOnly = true)
    public Job.TYPE getJobType(Long id) {
        return jobDao.getJobType(id);
    }

    @Transactional(readOnly = true)
    public Map<String, Job.TYPE> getJobTypes() {
        return jobDao.getJobTypes();
    }

    @Transactional(readOnly = true)
    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCount() {
        return jobDao.getJobCountForHypervisor();
    }

    @Transactional(readOnly = true)
    public List<Job> getByName(String name) {
        return gr.getMultipleByAttribute(Job.class, null, "name", name);
    }

    @Transactional(readOnly = true)
    public List<Job> getListJobsByEnabledState(boolean enabled) {
        return gr.getMultipleByAttribute(Job.class, null, "enabled", enabled);
    }

    /**
     * Jobs of the groups; every job when groups is null.
     */
    @Transactional(readOnly = true)
    public List<Job> getByGroup(List<Group> groups) {
        if (groups == null) {
            return gr.getAll(Job.class);
        }
        List<Job> jobs = new ArrayList<>();
        for (Group group : groups) {
            jobs.addAll(gr.getMultipleByAttribute(Job.class, null, "group", group));
        }
        return jobs;
    }

    @Transactional(readOnly = true)
    public List<Job> getAllInGroupsSortedByName(List<Group> groups) {
        List<Job> jobs = getByGroup(groups);
        jobs.sort(Comparator.comparing(Job::getName, String.CASE_INSENSITIVE_ORDER));
        return jobs;
    }

    /**
     * Ids of the jobs whose name contains the text, ignoring case.
     */
    @Transactional(readOnly = true)
    public List<Long> getJobIdsByFilterName(String name) {
        return gr.searchByPartialName(Job.class, name).stream().map(Job::getId).collect(Collectors.toList());
    }

    /**
     * The jobs that a trigger schedule starts when the job ends.
     */
    @Transactional(readOnly = true)
    public List<Job> getTriggeredJobs(Job job) {
        String vid = InventoryTypeService.toVid(job);
        return gr.getMultipleByAttribute(JobScheduleProperties.class, null, "triggerItem", vid).stream()
                .filter(JobScheduleProperties::isTrigger)
                .map(JobScheduleProperties::getJob)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<Job.TYPE> collectCanViewJobTypes() {
        return Arrays.stream(Job.TYPE.values()).filter(JobSecurityCheckService::hasViewByType).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<Job.TYPE> collectNoAccessJobTypes() {
        return Arrays.stream(Job.TYPE.values()).filter(type -> !JobSecurityCheckService.hasViewByType(type)).collect(Collectors.toList());
    }

    /**
     * For each job, the items it processes (its objects, or those of its actions for a site recovery
     * job) whose name contains the filter; all of them when the filter is null.
     */
    @Transactional(readOnly = true)
    public Map<Job, List<Identifiable>> getJobChildren(Job job, String filter) {
        Job localJob = gr.reattach(job);
        List<Identifiable> children = new ArrayList<>();
        for (SourceObject sourceObject : getSourceObjects(localJob)) {
            Identifiable item = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (item != null && (filter == null || item.getName() != null && item.getName().toLowerCase().contains(filter.toLowerCase()))) {
                children.add(item);
            }
        }
        Map<Job, List<Identifiable>> result = new LinkedHashMap<>();
        result.put(localJob, children);
        return result;
    }

    // Objects of jobs.

    /**
     * The source objects of the job: its objects, or those of all its actions for a site recovery job.
     */
    @Transactional(readOnly = true)
    public List<? extends SourceObject> getSourceObjects(Job job) {
        Job localJob = gr.reattach(job);
        if (localJob.isSiteRecovery()) {
            List<SourceObject> result = new ArrayList<>();
            localJob.getActions().forEach(action -> result.addAll(action.getObjects()));
            return result;
        }
        return new ArrayList<>(localJob.getObjects());
    }

    @Transactional(readOnly = true)
    public List<? extends SourceObject> getSourceObjectsIncludeChildren(Job job) {
        List<SourceObject> result = new ArrayList<>();
        for (SourceObject sourceObject : getSourceObjects(job)) {
            result.add(sourceObject);
            result.addAll(sourceObject.getChildren());
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<? extends SourceObject> getChildrenFromParentSourceObject(SourceObject parent) {
        SourceObject local = gr.reattach(parent);
        return new ArrayList<>(local.getChildren());
    }

    @Transactional(readOnly = true)
    public List<String> getSourceVids(Job job) {
        return getSourceObjects(job).stream().map(SourceObject::getSourceVid).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public Long getSourceObjectCount(Job job) {
        return jobDao.getJobObjectCount(job) + jobDao.getChildObjectCount(job);
    }

    @Transactional(readOnly = true)
    public List<JobObject> collectJobObjectsByJob(Job job) {
        return jobDao.getJobObjects(job);
    }

    @Transactional(readOnly = true)
    public JobObject collectJobObjectBySourceVidAndJob(String sourceVid, Job job) {
        return gr.getSingleByAttribute(JobObject.class, null, "job", job, "sourceVid", sourceVid);
    }

    @Transactional(readOnly = true)
    public List<JobObject> collectJobObjectsBySourceVidAndJobType(String sourceVid, Job.TYPE jobType) {
        return gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", sourceVid).stream()
                .filter(jo -> jo.getJob() != null && jo.getJob().getType() == jobType)
                .collect(Collectors.toList());
    }

    /**
     * The job objects whose target is one of the vids, of jobs of the type (any when null).
     */
    @Transactional(readOnly = true)
    public List<JobObject> collectJobObjectsByTargetVidList(String[] targetVids, Job.TYPE jobType) {
        List<JobObject> result = new ArrayList<>();
        for (String targetVid : targetVids) {
            for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, "targetVid", targetVid)) {
                if (jo.getJob() != null && (jobType == null || jo.getJob().getType() == jobType)) {
                    result.add(jo);
                }
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<Job> collectJobsByTargetVidList(String[] targetVids, Job.TYPE jobType) {
        return collectJobObjectsByTargetVidList(targetVids, jobType).stream().map(JobObject::getJob).distinct().collect(Collectors.toList());
    }

    /**
     * The target items of the job's objects; with includeChildren, those of their children too.
     */
    @Transactional(readOnly = true)
    public List<Identifiable> collectTargetItemsFromJob(Job job, boolean includeChildren) {
        List<Identifiable> targets = new ArrayList<>();
        List<? extends SourceObject> sourceObjects = includeChildren ? getSourceObjectsIncludeChildren(job) : getSourceObjects(job);
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject.getTargetVid() != null) {
                Identifiable target = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * The target items of the group's jobs of the platform and type (any when null).
     */
    @Transactional(readOnly = true)
    public List<Identifiable> collectTargetItemsFromGroup(Group group, boolean includeChildren, CommonConstants.HvType hvType, Job.TYPE jobType)
            throws JobServiceException {
        List<Identifiable> targets = new ArrayList<>();
        for (Job job : getByGroup(Collections.singletonList(group))) {
            if ((hvType == null || job.getHvType() == hvType) && (jobType == null || job.getType() == jobType)) {
                targets.addAll(collectTargetItemsFromJob(job, includeChildren));
            }
        }
        return targets;
    }

    @Transactional(readOnly = true)
    public List<String> getTargetStorageVids(Job job) {
        return jobDao.getTargetStorageVidsFromJobObjects(job);
    }

    /**
     * The first of the storages that is an Azure page blob repository; null when none is.
     */
    @Transactional(readOnly = true)
    public BackupRepository getFirstAzurePageBlobRepository(List<String> targetStorageVids) {
        for (String vid : targetStorageVids) {
            Identifiable storage = InventoryUtils.get(gr, vid);
            if (storage instanceof BackupRepository && ((BackupRepository) storage).isAzurePageBlobRepository()) {
                return (BackupRepository) storage;
            }
        }
        return null;
    }

    /**
     * The objects of the job in the order they are processed: by position, children after their parent. A site recovery job has
     * none: the items of its actions belong to no job, and its actions run them.
     */
    @Transactional(readOnly = true)
    public List<SourceObject> resolveExecutionOrder(Job job) {
        List<SourceObject> ordered = new ArrayList<>();
        List<? extends SourceObject> sourceObjects = new ArrayList<>(gr.reattach(job).getObjects());
        sourceObjects.sort(Comparator.comparing(so -> so.getPosition() == null ? Integer.MAX_VALUE : so.getPosition()));
        for (SourceObject sourceObject : sourceObjects) {
            ordered.add(sourceObject);
            ordered.addAll(sourceObject.getChildren());
        }
        return ordered;
    }

    // Replication.

    @Transactional(readOnly = true)
    public boolean isReplicationFromBackup(Job job) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            return localJob.getType() == Job.TYPE.REPLICATION && Boolean.TRUE.equals(localJob.getFromBackup());
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Whether the VM is the replica of a replication job that replicates from backups.
     */
    @Transactional(readOnly = true)
    public boolean isReplicatedFromBackupObject(VirtualMachine vm) {
        return collectJobObjectsByTargetVidList(new String[]{InventoryTypeService.toVid(vm)}, Job.TYPE.REPLICATION).stream()
                .anyMatch(jo -> Boolean.TRUE.equals(jo.getJob().getFromBackup()));
    }

    @Transactional(readOnly = true)
    public String getReplicationSourceVidFromTargetVid(String targetVid) {
        return sourceVidOfTarget(targetVid, Job.TYPE.REPLICATION);
    }

    @Transactional(readOnly = true)
    public String getRealtimeReplicationSourceVidFromTargetVid(String targetVid) {
        return sourceVidOfTarget(targetVid, Job.TYPE.REAL_TIME_REPLICATION);
    }

    private String sourceVidOfTarget(String targetVid, Job.TYPE jobType) {
        List<JobObject> jobObjects = collectJobObjectsByTargetVidList(new String[]{targetVid}, jobType);
        return jobObjects.isEmpty() ? null : jobObjects.get(0).getSourceVid();
    }

    @Transactional(readOnly = true)
    public String getSourceVidFromTargetVid(Job job, String targetVid) {
        SourceObject jobObject = getJobObjectFromTargetVid(job, targetVid);
        return jobObject == null ? null : jobObject.getSourceVid();
    }

    @Transactional(readOnly = true)
    public JobObject getJobObjectFromTargetVid(Job job, String targetVid) {
        return getSourceObjects(job).stream().filter(so -> so instanceof JobObject && targetVid.equals(so.getTargetVid()))
                .map(JobObject.class::cast).findFirst().orElse(null);
    }

    /**
     * The source VM of the replica, with the replication job of the type that made it.
     */
    @Transactional(readOnly = true)
    public Pair<VirtualMachine, Job> getReplicationSourceVmAndJobFromTargetVid(String targetVid, Job.TYPE jobType) {
        List<JobObject> jobObjects = collectJobObjectsByTargetVidList(new String[]{targetVid}, jobType);
        if (jobObjects.isEmpty()) {
            return new ImmutablePair<>(null, null);
        }
        JobObject jobObject = jobObjects.get(0);
        return new ImmutablePair<>((VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid()), jobObject.getJob());
    }

    @Transactional(readOnly = true)
    public long getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE jobType, CommonConstants.HvType hvType) {
        return jobDao.getJobObjectWithTargetCount(jobType, hvType);
    }

    /**
     * For each source item, whether its replica can be used by the run.
     */
    @Transactional(readOnly = true)
    public List<ReplicaStateDto> checkReplicationState(Long jobId, String[] sourceVids, RunRequestDto.RUN_TYPE runType) {
        Job job = gr.get(Job.class, jobId);
        List<ReplicaStateDto> result = new ArrayList<>();
        Set<String> wanted = sourceVids == null ? null : new HashSet<>(Arrays.asList(sourceVids));
        for (SourceObject sourceObject : getSourceObjects(job)) {
            if (wanted == null || wanted.contains(sourceObject.getSourceVid())) {
                result.add(replicaState(job, sourceObject.getSourceVid(), sourceObject.getTargetVid()));
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<ReplicaStateDto> checkReplicationState(JobDto jobDto, String[] sourceVids) {
        List<ReplicaStateDto> result = new ArrayList<>();
        Job job = jobDto.getId() == null ? null : gr.get(Job.class, jobDto.getId());
        for (String sourceVid : sourceVids) {
            JobObject jobObject = job == null ? null : collectJobObjectBySourceVidAndJob(sourceVid, job);
            result.add(replicaState(job, sourceVid, jobObject == null ? null : jobObject.getTargetVid()));
        }
        return result;
    }

    private ReplicaStateDto replicaState(Job job, String sourceVid, String replicaVid) {
        Identifiable replica = replicaVid == null ? null : InventoryUtils.get(gr, replicaVid);
        return new ReplicaStateDto()
                .setJobId(job == null ? null : job.getId())
                .setSourceVid(sourceVid)
                .setReplicaVid(replicaVid)
                .setReplicaExists(replica != null);
    }

    /**
     * Forgets the replication state of the replicas, so that their next run starts anew.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void resetReplicationState(List<ReplicaStateDto> replicaStates, boolean powerOnSourceVm) throws JobServiceException {
        for (ReplicaStateDto state : replicaStates) {
            Job job = gr.get(Job.class, state.getJobId());
            JobObject jobObject = job == null ? null : collectJobObjectBySourceVidAndJob(state.getSourceVid(), job);
            if (jobObject != null) {
                jobOperationUtilityService.cleanupCustomStateSync(job, jobObject);
                // The next run powers the source VM on again only when asked to.
                gr.save(jobObject.setPowerOnSourceVm(powerOnSourceVm));
            }
        }
    }

    /**
     * Recovery points of a real-time replica, read from the journal service on the transporter;
     * startCount and itemCount select the page, retryCount how often a failed read is repeated.
     */
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String host, byte[] preSharedKey, byte[] fingerprint, String replicaVid,
                                                                      Long startTime, Long endTime, int startCount, int itemCount, int retryCount)
            throws JobServiceException {
        try {
            return realtimeReplicationJobService.getRealtimeRecoveryPoints(host, preSharedKey, fingerprint, replicaVid, startTime, endTime,
                    startCount, itemCount, retryCount);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws JobServiceException {
        try {
            return realtimeReplicationJobService.detectJournalServiceTransporter(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public void checkAndInstallJournalService(long jobId) throws JobServiceException {
        try {
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.get(Job.class, jobId);
                }
            });
            if (job != null && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                realtimeReplicationJobService.checkAndInstallJournalService(job);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isRealtimeJobRunning(Job job) {
        return job.getType() == Job.TYPE.REAL_TIME_REPLICATION && jobExecutionService.isRunningNow(job);
    }

    @Transactional(readOnly = true)
    public List<Job> getRealtimeIsRunningJobs() {
        return gr.getMultipleByAttribute(Job.class, null, "type", Job.TYPE.REAL_TIME_REPLICATION).stream()
                .filter(jobExecutionService::isRunningNow)
                .collect(Collectors.toList());
    }

    // Saving and removing.

    public SaveJobResponseDto saveJob(SaveJobRequest request) throws JobServiceException {
        // A schedule sent with no position takes the lowest one that no other schedule holds, where
        // scheduleRuns queues it, so that the removal of the job finds its scheduler entries.
        ScheduleDto[] schedules = request.getDto().getSchedules() != null ? request.getDto().getSchedules() : new ScheduleDto[0];
        Set<Integer> taken = Arrays.stream(schedules).map(ScheduleDto::getPosition).collect(Collectors.toSet());
        for (ScheduleDto schedule : schedules) {
            for (int position = 1; schedule.getPosition() == null; position++) {
                if (taken.add(position)) {
                    schedule.setPosition(position);
                }
            }
        }
        return saveJobOperation.run(request);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void saveJobSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
        jobSchedulePropertiesService.save(request);
        jobSchedulingService.scheduleRuns(gr.reattach(request.getJob()));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void saveJobRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
        jobSchedulePropertiesService.saveRetentionPolicy(request);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void saveJobPriority(Job job, Integer priority) throws JobServiceException {
        Job local = gr.reattach(job);
        gr.save(local.getJobOptions().setJobPriority(priority));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void rename(Job job, String newName) throws JobServiceException {
        gr.save(gr.reattach(job).setName(newName).setUpdated(DateTime.now()));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateStatus(Job job, Job.STATUS status) {
        gr.save(gr.reattach(job).setStatus(status));
    }

    /**
     * Moves the job to the group (out of any group when null), raising the events of the move unless
     * silent.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void moveToGroup(Job job, Group group, boolean silent) {
        Job local = gr.reattach(job);
        Group previous = local.getGroup();
        gr.save(local.setGroup(group));
        if (!silent) {
            if (previous != null) {
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMovedFromGroupEvent(local, previous));
            }
            if (group != null) {
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMovedToGroupEvent(local, group));
            }
        }
    }

    @Transactional(readOnly = true)
    public CanRemoveJobResponse canRemove(Job job) {
        Job local = gr.reattach(job);
        if (jobExecutionService.isRunningNow(local)) {
            return new CanRemoveJobResponse(false, Collections.singletonList(local));
        }
        List<Job> triggered = getTriggeredJobs(local);
        return new CanRemoveJobResponse(true, triggered);
    }

    public REMOVE_JOB_RESULT remove(Job job, boolean keepPhysicalItems) throws JobServiceException {
        return removeJobOperation.run(job, keepPhysicalItems);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeSiteRecoveryAction(SiteRecoveryAction action, boolean keepPhysicalItems) {
        SiteRecoveryAction local = gr.reattach(action);
        Job job = local.getJob();
        if (!keepPhysicalItems) {
            jobOperationUtilityService.cleanupCustomState(local, local.getObjects());
        }
        integrationLocatorService.get(JobManagementIntegration.class, local.getHvType())
                .removeSiteRecoveryActionDetails(local, keepPhysicalItems);
        job.getActions().remove(local);
        int position = 0;
        for (SiteRecoveryAction remaining : job.getActions()) {
            remaining.setPosition(position++);
        }
        gr.save(job);
    }

    /**
     * Moves the action to the position, shifting the actions in between.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) {
        SiteRecoveryAction local = gr.reattach(action);
        List<SiteRecoveryAction> actions = local.getJob().getActions();
        actions.sort(Comparator.comparing(SiteRecoveryAction::getPosition));
        actions.remove(local);
        actions.add(Math.max(0, Math.min(newPosition, actions.size())), local);
        for (int i = 0; i < actions.size(); i++) {
            gr.save(actions.get(i).setPosition(i));
        }
    }

    // Merging.

    public CanMergeJobServiceResponse canMergeJob(CanMergeJobServiceRequest request) throws JobServiceException {
        try {
            MergeJobOperation.CanMergeResponse response = mergeJobOperation.canMerge(
                    mergeJobOperation.new CanMergeRequest(request.getSourceJob().getId(), request.getTargetJob().getId()));
            return new CanMergeJobServiceResponse(response.isCanMerge(), response.getMessage());
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public MergeJobResponseDto mergeJob(MergeJobServiceRequest request) throws JobServiceException {
        return mergeJobOperation.run(mergeJobOperation.new Request(request.getSourceJobId(), request.getTargetJobId()));
    }

    // Dependencies.

    public GetDependentJobsResponse getDependentJobs(GetDependentJobsRequest request) throws JobServiceException {
        return getDependentJobsOperation.run(request);
    }

    public CheckJobContainsReferencesResponse checkJobContainsReferences(CheckJobContainsReferencesRequest request) throws JobServiceException {
        return checkJobContainsReferencesOperation.run(request);
    }

    // Enabling, locking, running and stopping.

    public void setEnabledState(Job job, boolean enabled, Job.DISABLE_REASON reason) throws JobServiceException {
        enableJobOperation.run(job, enabled, reason);
    }

    public String lockJobForEditing(Job job) throws JobServiceException {
        return manageJobLockingOperation.lockJobForEditing(job);
    }

    public String lockRunningJobForEditing(Long id) throws JobServiceException {
        return manageJobLockingOperation.lockRunningJobForEditing(id);
    }

    public boolean isLockedRunningJobForEditing(Long id) throws JobServiceException {
        return manageJobLockingOperation.isLockRunningJobForEditing(id);
    }

    public boolean isLocked(String uuid, Long id, boolean isRunningJob) throws JobServiceException {
        return manageJobLockingOperation.isLocked(uuid, id, isRunningJob);
    }

    public String refreshExclusiveLock(String uuid, Long id, boolean editRunningJob) throws JobServiceException {
        return manageJobLockingOperation.refreshExclusiveLock(uuid, id, editRunningJob);
    }

    public void dropExclusiveLock(String uuid) throws JobServiceException {
        manageJobLockingOperation.dropLock(uuid);
    }

    /**
     * Whether the job may run now: it is enabled and licensed, and a site recovery job has actions
     * (for a test run, enabled ones).
     */
    @Transactional(readOnly = true)
    public boolean canRun(Job job, JobExecution.SITE_RECOVERY_RUN_TYPE runType) {
        Job local = gr.reattach(job);
        if (!local.getEnabledForProcessing()) {
            return false;
        }
        if (local.isSiteRecovery()) {
            return local.getActions().stream().anyMatch(action -> runType != JobExecution.SITE_RECOVERY_RUN_TYPE.TEST || Boolean.TRUE.equals(action.getEnabled()));
        }
        return !local.getObjects().isEmpty() || !local.getContainers().isEmpty() || local.getPolicyRuleGroup() != null;
    }

    /**
     * Queues a run of each job of the request.
     */
    public void run(RunJobRequest request) throws JobServiceException {
        BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();
        for (Long jobId : request.getJobIds()) {
            try {
                Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.get(Job.class, jobId);
                    }
                });
                if (job == null) {
                    throw new JobServiceException("No job with id " + jobId);
                }
                jobExecutionService.queueJobRun(new QueueJobRunRequest(job, accountInfo, accountInfo, null, false, request.getRunType(),
                        request.getBackupType(), request.getFullBackupMode(), request.getSiteRecoveryRunType(), request.getRecoveryTimeObjectiveType(),
                        request.getRecoveryTimeObjective(), request.getFailoverType(), request.getSourceVids(), request.getCustomKeepSavepointCount(),
                        request.getCustomKeepSavepointType(), request.getSelectedScheduleId(), Boolean.TRUE.equals(request.getUseLastRunSavepointRetentionSetting())));
            } catch (JobServiceException e) {
                throw e;
            } catch (Throwable t) {
                throw new JobServiceException(t);
            }
        }
    }

    public void stop(StopJobRequest request) throws JobServiceException {
        try {
            for (Long jobId : request.getJobIds()) {
                Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.get(Job.class, jobId);
                    }
                });
                if (job != null) {
                    jobExecutionService.stopJob(job, request.getStopType(), request.getSourceVids(), request.getReason(), request.getReasonDescription());
                }
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Stops the jobs of the request and waits up to its seconds for them to end; each job that ended
     * goes to the request's handler.
     */
    public Response stop(StopAllJobVmsRequest request) {
        for (Job job : request.getJobs()) {
            jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, request.getReason(), request.getReasonDescription());
        }
        long deadline = System.currentTimeMillis() + request.getSecondsToWait() * 1000L;
        List<Job> pending = new ArrayList<>(request.getJobs());
        while (!pending.isEmpty() && System.currentTimeMillis() < deadline) {
            pending.removeIf(job -> {
                if (!jobExecutionService.isRunningNow(job)) {
                    if (request.getObjectProcessedHandler() != null) {
                        request.getObjectProcessedHandler().processed(job);
                    }
                    return true;
                }
                return false;
            });
            if (!pending.isEmpty()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return new Response().setResult(pending.isEmpty() ? Response.RESULT.FINISHED : Response.RESULT.FAILED)
                .setReason(pending.isEmpty() ? null : "Jobs still running: " + pending.stream().map(Job::getName).collect(Collectors.joining(", ")));
    }

    public void postMessage(Job job, CommonConstants.JOB_MESSAGE message) {
        jobExecutionService.postMessage(job, message);
    }

    @Transactional(readOnly = true)
    public Long getCurrentJobExecutionId(Long jobId) {
        Job job = gr.get(Job.class, jobId);
        return job == null ? null : getCurrentJobExecutionId(job);
    }

    @Transactional(readOnly = true)
    public Long getCurrentJobExecutionId(Job job) {
        if (!jobExecutionService.isRunningNow(job)) {
            return null;
        }
        List<JobExecution> executions = lastTwoExecutions(job, true);
        return executions.isEmpty() ? null : executions.get(0).getId();
    }

    /**
     * Records that a run of the job was attempted (whether it started or not).
     */
    @Transactional(rollbackFor = Throwable.class)
    public void markJobAttempt(Job job, boolean attempted) {
        gr.save(gr.reattach(job).setLastAttempt(attempted ? DateTime.now() : null));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateNextRunDate(Job job, JobScheduleProperties schedule, DateTime nextRun) {
        JobScheduleProperties local = gr.reattach(schedule);
        gr.save(local.setPreviousNextRun(local.getNextRun()).setNextRun(nextRun));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateNextTriggeredRunDate(Job job, JobScheduleProperties schedule, DateTime nextTriggeredRun, JobExecution.RUN_TYPE runType) {
        gr.save(gr.reattach(schedule).setNextTriggeredRun(nextTriggeredRun).setNextTriggeredRunType(runType));
    }

    /**
     * The enabled schedules of the job, as the scheduler takes them.
     */
    @Transactional(readOnly = true)
    public List<Schedule> getEnabledSchedulesFor(Job job) {
        return jobSchedulePropertiesService.get(gr.reattach(job)).stream()
                .filter(schedule -> Boolean.TRUE.equals(schedule.getEnabled()))
                .map(jobSchedulePropertiesService::toSchedule)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public boolean shouldSkipInfrastructureRefresh() {
        return settingsService.getBooleanValue("system.job.skip.infrastructure.refresh", false);
    }

    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporter(JobOptions options) {
        JobOptions local = gr.reattach(options);
        return local.getProxyTransporterHost() == null ? null : gr.reattach(local.getProxyTransporterHost());
    }

    /**
     * Transporters are detected when the job starts unless all of them are set by hand.
     */
    public boolean isAutomaticDetectionRequiredOnJobStart(Job.TYPE jobType, JobOptions options) {
        return options == null || options.getTransporterType() != JobOptions.TRANSPORTER_TYPE.CUSTOM;
    }

    @Transactional(readOnly = true)
    public boolean targetsSaasRepository(Job job) {
        return getTargetStorageVids(job).stream().map(vid -> InventoryUtils.get(gr, vid))
                .anyMatch(storage -> storage instanceof BackupRepository && ((BackupRepository) storage).isSaasRepository());
    }

    // Retention.

    @Transactional(readOnly = true)
    public boolean isOnExactOrForeverMode(Job job) {
        JobOptions options = gr.reattach(job).getJobOptions();
        return options != null && (options.getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.EXACT
                || options.getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER);
    }

    public boolean isSupportScheduleRetention(Job.TYPE jobType) {
        return jobType == Job.TYPE.BACKUP || jobType == Job.TYPE.BACKUP_COPY || jobType == Job.TYPE.REPLICATION;
    }

    /**
     * Whether the job's last run recorded the retention settings it applied.
     */
    @Transactional(readOnly = true)
    public boolean hasLastRunSavepointRetentionSettingInfo(Job job) {
        List<JobExecution> executions = lastTwoExecutions(job, false);
        return !executions.isEmpty() && executions.get(0).getCustomKeepSavepointType() != null;
    }

    /**
     * The job's own retention no longer applies once it keeps savepoints by schedule.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void resetRetentionPolicyAfterSwitchToScheduleRetention(JobOptions options) {
        JobOptions local = gr.reattach(options);
        gr.save(local.setSavepointRetentionMode(JobOptions.SAVEPOINT_RETENTION_MODE.RULESET)
                .setKeepDayCount(null).setKeepWeekCount(null).setKeepMonthCount(null).setKeepYearCount(null));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateSavepointExpirationDateMetadataOnMigrateRetention(Job job, List<Long> savepointIds) throws JobServiceException {
        try {
            for (Savepoint savepoint : savepointService.getByIdList(savepointIds)) {
                // The metadata takes the expiration date that the migration has just set, and the job
                // that keeps the savepoint.
                byte[] metadata = savepointService.editSavepointMetadata(new EditSavepointMetadataRequest(savepoint)
                        .setJobUuid(job.getUuid()).setJobName(job.getName())
                        .setExpired(savepoint.getExpirationDate()).setProtectedPolicy(savepoint.getProtectedPolicy()));
                savepointService.updateSavepointMetadata(savepoint, metadata);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Drops the retention options older versions kept besides the current ones.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void cleanupLegacyRetentionOptions() {
        for (JobOptions options : gr.getAll(JobOptions.class)) {
            if (options.getSavepointRetentionMode() == null) {
                gr.save(options.setSavepointRetentionMode(JobOptions.SAVEPOINT_RETENTION_MODE.RULESET));
            }
        }
    }

    @Transactional(readOnly = true)
    public boolean hasAnyImmutableBackup(Long[] jobIds) {
        return jobDao.hasAnyImmutableBackup(jobIds);
    }

    @Transactional(readOnly = true)
    public boolean hasImmutableJobUseRepository(String repositoryVid) throws JobServiceException {
        try {
            return jobDao.hasImmutableJobUseRepository(repositoryVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    // Repository and backup changes.

    /**
     * Removes from the jobs the objects that are backups of the repository. The backups that a
     * running job processes stay in it and are returned as those that cannot be removed.
     */
    @Transactional(rollbackFor = Throwable.class)
    public RemoveBackupObjectsFromJobsResponse removeBackupObjectsFromJobs(BackupRepository repository) {
        List<Job> changed = new ArrayList<>();
        List<BackupObject> cannotBeRemoved = new ArrayList<>();
        for (BackupObject backupObject : gr.getMultipleByAttribute(BackupObject.class, null, "repository", repository)) {
            String vid = InventoryTypeService.toVid(backupObject);
            for (JobObject jobObject : gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", vid)) {
                Job job = jobObject.getJob();
                if (jobExecutionService.isRunningNow(job)) {
                    if (!cannotBeRemoved.contains(backupObject)) {
                        cannotBeRemoved.add(backupObject);
                    }
                    continue;
                }
                job.getObjects().remove(jobObject);
                gr.save(job);
                if (!changed.contains(job)) {
                    changed.add(job);
                }
            }
        }
        return new RemoveBackupObjectsFromJobsResponse().setChangedJobs(changed).setCannotBeRemoved(cannotBeRemoved);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateJobOnDeleteUsedBo(List<String> backupObjectVids) {
        for (String vid : backupObjectVids) {
            for (JobObject jobObject : gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", vid)) {
                Job job = jobObject.getJob();
                job.getObjects().remove(jobObject);
                gr.save(job);
            }
            for (JobObject jobObject : gr.getMultipleByAttribute(JobObject.class, null, "savepointVid", vid)) {
                gr.save(jobObject.setSavepointVid(null));
            }
        }
    }

    /**
     * Points the jobs that store in the repository to the federated repository it became a member of.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateJobObjectInfoByChangeRepositoryToFederatedMember(BackupRepository federatedRepository, BackupRepository member) {
        replaceVid(InventoryTypeService.toVid(member), InventoryTypeService.toVid(federatedRepository));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateJobObjectInfoByChangeBackupObjectToFederatedRepository(BackupRepository federatedRepository, BackupObject oldBackupObject,
                                                                            BackupObject newBackupObject) {
        replaceVid(InventoryTypeService.toVid(oldBackupObject), InventoryTypeService.toVid(newBackupObject));
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateJobObjectInfoByChangeSavepointToFederatedRepository(BackupObject backupObject, Savepoint oldSavepoint, Savepoint newSavepoint) {
        replaceVid(InventoryTypeService.toVid(oldSavepoint), InventoryTypeService.toVid(newSavepoint));
    }

    private void replaceVid(String oldVid, String newVid) {
        for (String attribute : new String[]{"sourceVid", "targetVid", "targetStorageVid", "savepointVid"}) {
            for (JobObject jobObject : gr.getMultipleByAttribute(JobObject.class, null, attribute, oldVid)) {
                switch (attribute) {
                    case "sourceVid" -> jobObject.setSourceVid(newVid);
                    case "targetVid" -> jobObject.setTargetVid(newVid);
                    case "targetStorageVid" -> jobObject.setTargetStorageVid(newVid).setTargetStorageCurrentVid(newVid);
                    default -> jobObject.setSavepointVid(newVid);
                }
                gr.save(jobObject);
            }
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeTransporterInfoFromJobs(TransporterHost transporter) {
        for (JobOptions options : gr.getAll(JobOptions.class)) {
            boolean changed = false;
            if (transporter.equals(options.getProxyTransporterHost())) {
                options.setProxyTransporterHost(null);
                changed = true;
            }
            if (transporter.equals(options.getSourceTransporterHost())) {
                options.setSourceTransporterHost(null);
                changed = true;
            }
            if (transporter.equals(options.getTargetTransporterHost())) {
                options.setTargetTransporterHost(null);
                changed = true;
            }
            if (options.getTransporterMapping() != null) {
                changed |= options.getTransporterMapping().removeIf(mapping -> transporter.equals(mapping.getTransporterHost()));
            }
            if (changed) {
                gr.save(options);
            }
        }
    }

    /**
     * What the job knows about the savepoints of the backup: the objects whose source it is.
     */
    @Transactional(readOnly = true)
    public GetSavepointMetadataInfoResponse getSavepointMetadataInfo(BackupObject backupObject) {
        String vid = InventoryTypeService.toVid(backupObject);
        List<JobObject> jobObjects = gr.getMultipleByAttribute(JobObject.class, null, "targetVid", vid);
        if (jobObjects.isEmpty() || jobObjects.get(0).getJob() == null) {
            return GetSavepointMetadataInfoResponse.EMPTY;
        }
        JobObject jobObject = jobObjects.get(0);
        Identifiable source = InventoryUtils.get(gr, jobObject.getSourceVid());
        boolean template = source instanceof VmTemplateAware && ((VmTemplateAware) source).isVmTemplate();
        return new GetSavepointMetadataInfoResponse(jobObject.getJob().getName(), jobObject.getJob().getUuid(), template);
    }

    // Upkeep.

    /**
     * Clears the custom states of the objects of every job.
     */
    public void cleanupCustomStatesForAllJobs() {
        try {
            List<Job> jobs = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.getAll(Job.class);
                }
            });
            for (Job job : jobs) {
                jobOperationUtilityService.cleanupCustomStates(job);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes the targets the job made (replicas, recovered VMs).
     */
    public void destroyJobTargetVms(Job job) throws JobServiceException {
        try {
            jobOperationUtilityService.createRemovalTaskForJobTargets(job, BackupObject.REMOVE_ACTION.REMOVE_JOB).execute(null);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Raises the alarm on each job that stores into an Azure page blob repository.
     */
    @Transactional(readOnly = true)
    public void fireJobHasAzurePageBlobRepositoryAlarmIfNeeded() {
        for (Job job : gr.getAll(Job.class)) {
            BackupRepository repository = getFirstAzurePageBlobRepository(getTargetStorageVids(job));
            if (repository != null) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobHasAzurePageBlobRepositoryAlarm(job, repository.getName()));
            }
        }
    }

    /**
     * The default credential of the item's job objects: that of the latest object which has one.
     */
    @Transactional(readOnly = true)
    public String getDefaultCredentialForJobObject(String sourceVid) {
        return gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", sourceVid).stream()
                .map(JobObject::getCredentialVid)
                .filter(Objects::nonNull)
                .reduce((first, second) -> second)
                .orElse(null);
    }

    // Data consistency checks.

    @Transactional(readOnly = true)
    public List<Job> getDataConsistencyCheckRequiredJobs() {
        return gr.getMultipleByAttribute(Job.class, null, "type", Job.TYPE.BACKUP).stream()
                .filter(job -> job.getObjects().stream().anyMatch(jo -> !Boolean.TRUE.equals(jo.getDataConsistencyCheckEnabled())))
                .collect(Collectors.toList());
    }

    @Transactional(rollbackFor = Throwable.class)
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Job job) throws JobServiceException {
        Job local = gr.reattach(job);
        int enabled = 0;
        for (JobObject jobObject : local.getObjects()) {
            if (!Boolean.TRUE.equals(jobObject.getDataConsistencyCheckEnabled())) {
                gr.save(jobObject.setDataConsistencyCheckEnabled(true));
                enabled++;
            }
        }
        return new EnableDataConsistencyCheckResponseDto().setJobId(local.getId()).setEnabledObjectCount(enabled);
    }

    /**
     * Turns the data consistency check on for the jobs that need it; an automatic run leaves out
     * the running jobs.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void runDataConsistencyCheck(boolean automatic) throws JobServiceException {
        for (Job job : getDataConsistencyCheckRequiredJobs()) {
            if (!automatic || !jobExecutionService.isRunningNow(job)) {
                enableDataConsistencyCheck(job);
            }
        }
    }

    public void startExpiredJobHistoryCleanup() {
        jobExecutionService.killExpiredJobExecutions();
    }

    /**
     * Counts of the jobs of the group (all jobs when null) by the state of their last run.
     */
    @Transactional(readOnly = true)
    public com.company.product.services.job.jobExecution.dto.JobExecutionInfo getLatestExecutionStatus(Long groupId) {
        Group group = groupId == null ? null : gr.get(Group.class, groupId);
        List<Job> jobs = getByGroup(group == null ? null : Collections.singletonList(group));
        int running = 0;
        int succeeded = 0;
        int failed = 0;
        int stopped = 0;
        for (Job job : jobs) {
            if (jobExecutionService.isRunningNow(job)) {
                running++;
                continue;
            }
            List<JobExecution> last = lastTwoExecutions(job, false);
            JobExecution.STATE state = last.isEmpty() ? null : last.get(0).getState();
            if (state == JobExecution.STATE.SUCCEEDED) {
                succeeded++;
            } else if (state == JobExecution.STATE.FAILED) {
                failed++;
            } else if (state == JobExecution.STATE.STOPPED) {
                stopped++;
            }
        }
        return new com.company.product.services.job.jobExecution.dto.JobExecutionInfo()
                .setTotalAvailableJob(jobs.size())
                .setRunningCount(running)
                .setSucceededCount(succeeded)
                .setFailedCount(failed)
                .setStoppedCount(stopped);
    }

    /**
     * The two newest runs of the job, newest first; with skipped, runs that were skipped count too.
     */
    private List<JobExecution> lastTwoExecutions(Job job, boolean skipped) {
        try {
            return skipped ? jobExecutionService.getTwoLastExecutionsWithSkipped(job)
                    : jobExecutionService.getTwoLastExecutionsWithoutSkipped(job);
        } catch (JobExecutionServiceException e) {
            throw new IllegalStateException(e);
        }
    }
}
