/*
 * Merges one job into another. run locks the source job, then rejects the merge if the jobs share
 * workloads, if either job is still referenced by other jobs, or if the target storage is
 * unsupported. If the target is running, run parks the source vid in the target's merge slot and
 * reports PENDING. Otherwise it locks the target, copies selected options, moves the source's job
 * objects, child objects and execution history onto the target, deletes the source job and raises
 * events. canMerge is a separate read-only precheck covering hvType, job type, policy groups, tape
 * storage, transporters and target storage. Locks are gathered in a per-call list and released on
 * every exit except the pending one.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.MergeJobSameWorkloadDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.events.JobMergeFailedEvent;
import com.company.product.services.job.management.core.events.JobMergePendingEvent;
import com.company.product.services.job.management.core.events.JobMergeSucceededEvent;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed component whose fields hold only injected services and a constant. All per-call
 * state, such as locks and results, lives in locals. lockService, alerter, jobService,
 * savepointService and DEFAULT_LOCK_OWNER come from the superclass.
 */
@Component
public class MergeJobOperation extends AbstractJobManagementOperation {

    /**
     * Deletes the source job after its objects have been moved onto the target.
     */
    @Autowired
    protected RemoveJobOperation removeJobOperation;
    /**
     * Started asynchronously after every successful merge, with reason AFTER_JOB_GROUP_CHANGE.
     */
    @Autowired
    private IctService ictService;
    /**
     * Builds the JobTypeDescriptor used in merge events and in the same-workload message.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;
    /**
     * Used by canMerge to find the JobSummaryIntegration for the source job's hvType, which checks
     * the target transporters.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Collects the source vid list before deletion and finds repositories that cannot serve as
     * target storage.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Owner of the source job lock; the target lock uses DEFAULT_LOCK_OWNER instead. The localized
     * owner name is resolved once, when the class loads.
     */
    private static final LockOwner MERGE_LOCK_OWNER = LockOwner.create(Lang.get("services.job.lock.merge"));

    // sourceJob cannot be locked
    // targetJob cannot be locked
    // if targetJob is running, the merge is left pending
    public MergeJobResponseDto run(final Request request) throws JobServiceException {
        // Holds every lock this call owns: a newly granted source or target lock, or an existing
        // MERGE_JOB source lock that is picked up again. The success path and finally release this
        // list together.
        final List<LockResult> locks = new ArrayList<>();
        // Both jobs are loaded before the try block, so a failure here propagates unwrapped rather
        // than as a JobServiceException.
        final Job requestSourceJob = gr.get(Job.class, request.getSourceJobId());
        final Job requestTargetJob = gr.get(Job.class, request.getTargetJobId());
        // Becomes true only on the pending path, just before returning. finally then skips the
        // unlock so the source lock outlives this call.
        boolean isTargetJobRunning = false;
        try {
            // check lock source job
            final DateTime startTime = DatetimeUtils.getCurrentDatetime();
            // Returns SUCCEEDED both when a fresh lock is granted and when the source already
            // carries a MERGE_JOB lock, for example one left by an earlier pending merge.
            final MergeJobResponseDto lockSourceJobResponse = handleSourceJobLock(locks, requestSourceJob);
            if (lockSourceJobResponse.getResponse() == MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED) {
                final DateTime endTime = DatetimeUtils.getCurrentDatetime();
                // timeSpent is in whole seconds; a check that takes 2.7 s reports 2.
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                return lockSourceJobResponse;
            }

            // Both jobs' objects are read before anything is written, so these lists reflect the
            // pre-merge state. The target list size later seeds the positions of the moved
            // objects.
            final List<JobObject> sourceJobObjects = gr.getMultipleByAttribute(JobObject.class, null, "job", requestSourceJob);
            final List<ChildJobObject> sourceChildObjects = gr.getMultipleByAttribute(ChildJobObject.class, null, "parentJob", requestSourceJob);

            final List<JobObject> targetJobObjects = gr.getMultipleByAttribute(JobObject.class, null, "job", requestTargetJob);
            final List<ChildJobObject> targetChildObjects = gr.getMultipleByAttribute(ChildJobObject.class, null, "parentJob", requestTargetJob);


            // A single source object whose vid already exists in the target is enough to reject
            // the whole merge. The response lists every overlapping object.
            List<SourceObject> sameWorkloadObjects = getSameWorkloadObjects(sourceJobObjects, sourceChildObjects, targetJobObjects, targetChildObjects);
            if (!sameWorkloadObjects.isEmpty()) {
                List<MergeJobSameWorkloadDto> dtoList = new ArrayList<>(sameWorkloadObjects.size());
                // mixInstances only ever receives the first object's subtype. sourceMixSecondVid
                // therefore ends as the vid of the last object whose subtype differs from the
                // first. For subtypes A, B, C it is C's vid, and for A, A it stays null.
                List<String> mixInstances = new ArrayList<>();
                String sourceMixFirstVid = null;
                String sourceMixSecondVid = null;
                for (SourceObject sourceObject : sameWorkloadObjects) {
                    String subType = getSubTypeInstance(sourceObject);
                    if (mixInstances.isEmpty()) {
                        sourceMixFirstVid = sourceObject.getSourceVid();
                        mixInstances.add(subType);
                    } else {
                        if (!mixInstances.contains(subType)) {
                            sourceMixSecondVid = sourceObject.getSourceVid();
                        }
                    }
                    // Each overlapping object goes into the DTO list with its own subtype, whether
                    // or not the subtypes are mixed.
                    dtoList.add(toMergeJobDto(sourceObject).setSubType(subType));
                }

                final DateTime endTime = DatetimeUtils.getCurrentDatetime();
                // The failure event is raised before the message is built, so the duration
                // excludes the descriptor lookups below.
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                String message;
                // The descriptor is resolved for the first overlapping vid so the message can name
                // that object's kind.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                        JobUtils.toEventActivity(requestSourceJob.getType(),
                                requestSourceJob.getTargetStorageType()),
                        requestSourceJob.getHvType(),
                        sourceMixFirstVid);
                message = Lang.get("services.merge.job.same.workload", jobTypeDescriptor.getSourceObject(false), requestSourceJob.getName(), requestTargetJob.getName());
                // When at least two subtypes overlap, the mixed message replaces the plain one and
                // names the first and the last differing object kinds.
                if (sourceMixSecondVid != null) {
                    JobTypeDescriptor jobTypeDescriptorMix = eventRenderingService.describe(
                            JobUtils.toEventActivity(requestSourceJob.getType(),
                                    requestSourceJob.getTargetStorageType()),
                            requestSourceJob.getHvType(),
                            sourceMixSecondVid);
                    message = Lang.get("services.merge.job.same.workload.mix.instance", jobTypeDescriptor.getSourceObject(false), jobTypeDescriptorMix.getSourceObject(false), requestSourceJob.getName(), requestTargetJob.getName());
                }
                return new MergeJobResponseDto()
                        .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                        .setMessage(message)
                        .setSameWorkloadDtos(dtoList);
            }
            // Null means neither job is blocked by references. A non-null failure response has
            // already raised its own event.
            MergeJobResponseDto mergeJobResponseDto = checkBlockingJobs(requestSourceJob, requestTargetJob, startTime);
            if (null != mergeJobResponseDto) {
                return mergeJobResponseDto;
            }

            // Only source JobObjects are checked here; child objects are not passed in.
            String unsupportedTarget = findUnsupportedTargetStorage(sourceJobObjects, requestTargetJob);
            if (unsupportedTarget != null) {
                final DateTime endTime = DatetimeUtils.getCurrentDatetime();
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                return new MergeJobResponseDto()
                        .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                        .setMessage(Lang.get("services.job.merge.target.storage.type.not.supported", unsupportedTarget, requestSourceJob.getName(), requestTargetJob.getName()));
            }
            // check target job is running or not
            // if target job is running, then put into job queue
            // A running target is not locked and not changed beyond its merge slot. The source vid
            // is stored there and the source lock stays held.
            if (isTargetJobRunning(requestTargetJob)) {
                // The slot is written before the flag is set. If the write throws, the flag stays
                // false and finally still releases the source lock.
                updateJobMergeSlot(requestSourceJob, requestTargetJob);
                isTargetJobRunning = true;
                // Pending events carry no duration.
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.PENDING, null);
                return new MergeJobResponseDto()
                        .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.PENDING)
                        .setMessage(Lang.get("services.merge.job.running.success", requestSourceJob.getName(), requestTargetJob.getName()));
            }
            // check lock target job
            final MergeJobResponseDto lockTargetJobResponse = handleTargetJobLock(locks, requestTargetJob);
            // The target check only fails on an existing lock. An exclusive RUN lock was already
            // routed to the pending path above, so any other lock, including a shared RUN lock,
            // ends up here. The source lock already in the list is released by finally.
            if (lockTargetJobResponse.getResponse() == MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED) {
                final DateTime endTime = DatetimeUtils.getCurrentDatetime();
                addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());
                return lockTargetJobResponse;
            }

            // The source vids are captured before the write and before the source job is deleted,
            // because keepForeverMergedSavepointsIfNeeded needs them afterwards.
            final List<String> sourceBoVids = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) jobOperationUtilityService.collectVidList(gr.reattach(requestSourceJob), true);
                }
            });

            // Steps inside this block: options are merged first, executions resolved next, then
            // objects are moved. Finally the target is saved and flushed once.
            gr.write(() -> {
                final Job sourceJob = gr.reattach(requestSourceJob);
                final Job targetJob = gr.reattach(requestTargetJob);
                // Moved objects are appended after the target's existing ones. If the target has 3
                // objects and the source has 2, the new positions are 3 and 4.
                int lastPosition = targetJobObjects.size();
                mergeReIpOption(sourceJob, targetJob);
                // Application Aware
                mergeAppAwareOption(sourceJob, targetJob);
                // Truncate Log
                mergeLogTruncationOption(sourceJob, targetJob);
                // full backup setting
                if (hasFullBackupSetting(sourceJob) && !hasFullBackupSetting(targetJob)) {
                    // Full-backup settings are copied only when the source has a full-backup
                    // repository and the target does not, so a target's own setting is never
                    // overwritten.
                    mergeFullBackupSettingOption(sourceJob, targetJob);
                }
                // Executions are resolved while the source job still owns its rows; the per-object
                // updates below depend on this list.
                final List<JobExecution> targetJobExecutions = resolveTargetJobExecution(sourceJob, targetJob);
                // merge JobObject
                gr.detach(sourceJobObjects);
                gr.detach(CollectionUtils.arl(sourceJob));
                for (final JobObject jobObject : sourceJobObjects) {
                    jobObject.setJob(targetJob);
                    jobObject.setPosition(lastPosition++);
                    jobObject.setParentContainer(null);

                    // For each moved object, this reassigns the source execution steps recorded
                    // for that object's source vid.
                    updateJobExecution(sourceJob, targetJob, targetJobExecutions, jobObject);
                    targetJob.addObject(jobObject);
                }
                // merge ChildJobObject
                if (!sourceChildObjects.isEmpty()) {
                    // Child objects keep their own ordering. Only their parent job changes, and no
                    // position is assigned.
                    for (final ChildJobObject childJobObject : sourceChildObjects) {
                        childJobObject.setParentJob(targetJob);
                        targetJob.addChildJobObject(childJobObject);
                    }
                }
                // A single save and flush on the target persists the reassigned objects and the
                // merged options together.
                gr.saveAndFlush(targetJob);
            });

            // Locks are released before the source job is removed. finally later calls unlock
            // again with the same list.
            lockService.unlock(locks);
            // The source job is loaded again by id instead of reusing requestSourceJob.
            removeJobOperation.run(gr.get(Job.class, request.getSourceJobId()), true);
            // In case target job does not use job retention, keep the savepoints of the merged source job forever
            keepForeverMergedSavepointsIfNeeded(requestTargetJob, sourceBoVids);

            // Queued asynchronously, so the success response does not wait for it.
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
            // The success event is raised only after deletion and savepoint handling have
            // completed, and carries no duration.
            addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED, null);

            return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED)
                    .setMessage(Lang.get("services.merge.job.success", requestSourceJob.getName(), requestTargetJob.getName()));
        } catch (Throwable t) {
            // Every Throwable is wrapped in a new JobServiceException, including Errors and
            // JobServiceExceptions thrown by helpers.
            throw new JobServiceException(t);
        } finally {
            // Runs on every exit, including failure returns and exceptions, except after the
            // pending path has set the flag.
            if (!isTargetJobRunning) {
                lockService.unlock(locks);
            }
        }
    }

    /**
     * Returns without a read when the vid list is null or empty. Otherwise it reads the target's
     * useJobRetention flag, and when that flag is false it asks savepointService to keep the given
     * vids forever.
     */
    void keepForeverMergedSavepointsIfNeeded(final Job targetJob, final List<String> sourceBoVids) throws Exception {
        if (sourceBoVids == null || sourceBoVids.isEmpty()) {
            return;
        }

        final boolean targetUsesJobRetention = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) Boolean.valueOf(gr.reattach(targetJob).isUseJobRetention());
            }
        });
        if (!targetUsesJobRetention) {
            savepointService.keepForeverByJobRetention(sourceBoVids);
        }
    }

    /**
     * Describes a blocking job for the failure response, including its merge slot and whether it
     * replicates from backup.
     */
    private MergeJobDto toMergeJobDto(final Job job) throws JobServiceException {
        return new MergeJobDto()
                .setId(job.getId())
                .setName(job.getName())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setMergeJobSlot(job.getMergeJobSlot())
                .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType()))
                .setFromBackup(jobService.isReplicationFromBackup(job))
                .setVid(InventoryTypeService.toVid(job));
    }

    /**
     * The descriptor is built without a vid. SUCCEEDED raises one event with flag true. FAILED
     * raises two failure events, and any other value, here PENDING, raises two pending events,
     * with the flag true and then false.
     */
    private void addEventMergeJob(final Job requestSourceJob, final Job requestTargetJob, final MergeJobResponseDto.MERGE_JOB_RESPONSE mergeJobResponse, final Integer timeSpent) {
        final JobTypeDescriptor descriptor = eventRenderingService.describe(
                JobUtils.toEventActivity(requestSourceJob.getType(), requestSourceJob.getTargetStorageType()),
                requestSourceJob.getHvType(),
                null);
        if (MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED == mergeJobResponse) {
            alerter.alarmInfo(EventConstants.SOURCE.JOB, new JobMergeSucceededEvent(requestSourceJob, requestTargetJob, true, descriptor));
        } else if (MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED == mergeJobResponse) {
            alerter.alarmInfo(EventConstants.SOURCE.JOB, new JobMergeFailedEvent(requestSourceJob, requestTargetJob, true, timeSpent, descriptor));
            alerter.alarmInfo(EventConstants.SOURCE.JOB, new JobMergeFailedEvent(requestSourceJob, requestTargetJob, false, timeSpent, descriptor));
        } else {
            alerter.alarmInfo(EventConstants.SOURCE.JOB, new JobMergePendingEvent(requestSourceJob, requestTargetJob, true, descriptor));
            alerter.alarmInfo(EventConstants.SOURCE.JOB, new JobMergePendingEvent(requestSourceJob, requestTargetJob, false, descriptor));
        }
    }

    /**
     * Handles four cases. If the source is locked for MERGE_JOB, the existing lock is reused and
     * the result is success. If it is locked for any other reason, the result is failure. If it is
     * unlocked, an exclusive lock is requested and success depends on it being granted.
     */
    private MergeJobResponseDto handleSourceJobLock(final List<LockResult> locks, final Job sourceJob) {
        final LockedStatus sourceLockedStatus = lockService.getLockedStatus(sourceJob);
        final boolean isSourceLocked = sourceLockedStatus.isExclusive() || sourceLockedStatus.isShared();
        if (isSourceLocked) {
            // A pending merge leaves its MERGE_JOB source lock in place, so a later merge of the
            // same source can proceed without locking it again.
            if (sourceLockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.MERGE_JOB)) {
                final LockResult sourceJobLock = lockService.getLockedResult(sourceJob);
                // When no lock result is found, the call still succeeds but adds nothing, so this
                // run will not release that lock.
                if (null != sourceJobLock) {
                    locks.add(sourceJobLock);
                }
                return new MergeJobResponseDto()
                        .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED)
                        .setMessage(Lang.get("services.job.merge.source.locked", sourceJob.getName()));
            }
            return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                    .setMessage(Lang.get("services.job.merge.had.locked", sourceJob.getName()));
        }
        // The lock request is exclusive, owned by MERGE_LOCK_OWNER, and tagged MERGE_JOB, which is
        // the reason the check above looks for.
        final LockResult sourceLock = lockService.lock(LockRequest.exclusive(sourceJob, MERGE_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));
        if (sourceLock.notGranted()) {
            // Logs which activity holds the lock; the caller only receives the generic cannot-lock
            // message.
            alerter.l7info("services.job.merge.cannot.lock", sourceJob.getName(), LockUtils.getBlockingActivity(sourceLock, gr));
            return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                    .setMessage(Lang.get("services.job.merge.cannot.lock", sourceJob.getName()));
        }
        locks.add(sourceLock);
        return new MergeJobResponseDto()
                .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED)
                .setMessage(Lang.get("services.job.merge.source.locked", sourceJob.getName()));
    }

    /**
     * Unlike the source check, any existing lock on the target fails the merge, whatever its
     * reason.
     */
    private MergeJobResponseDto handleTargetJobLock(final List<LockResult> locks, final Job targetJob) {
        final LockedStatus targetLockedStatus = lockService.getLockedStatus(targetJob);
        final boolean isTargetLocked = targetLockedStatus.isExclusive() || targetLockedStatus.isShared();
        if (isTargetLocked) {
            return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                    .setMessage(Lang.get("services.job.merge.had.locked", targetJob.getName()));
        }
        // The target lock is tagged MERGE_JOB but is owned by DEFAULT_LOCK_OWNER, not by the merge
        // owner.
        final LockResult targetLock = lockService.lock(LockRequest.exclusive(targetJob, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));
        if (targetLock.notGranted()) {
            alerter.l7info("services.job.merge.cannot.lock", targetJob.getName(), LockUtils.getBlockingActivity(targetLock, gr));
            return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                    .setMessage(Lang.get("services.job.merge.cannot.lock", targetJob.getName()));
        }
        locks.add(targetLock);
        return new MergeJobResponseDto()
                .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.SUCCEEDED)
                .setMessage(Lang.get("services.job.merge.target.locked", targetJob.getName()));
    }

    /**
     * Asks jobService whether each job could be removed. Only when both can does it return null.
     * Otherwise it returns a FAILED response listing the blocking jobs.
     */
    private MergeJobResponseDto checkBlockingJobs(final Job requestSourceJob, final Job requestTargetJob, final DateTime startTime) throws JobServiceException {
        final CanRemoveJobResponse sourceJobReference = jobService.canRemove(requestSourceJob);
        final CanRemoveJobResponse targetJobReference = jobService.canRemove(requestTargetJob);

        if (sourceJobReference.canRemove() && targetJobReference.canRemove()) {
            return null;
        }

        final List<Job> sourceJobsBlocking = sourceJobReference.getBlockingJobs();
        final List<Job> targetJobsBlocking = targetJobReference.getBlockingJobs();
        final List<Job> jobListBlocking = new ArrayList<>(sourceJobsBlocking.size() + targetJobsBlocking.size());
        final String message;

        // With 1 job blocking the source and 2 blocking the target, the "both" message is used and
        // the list holds 3 DTOs, source blockers first.
        if (!sourceJobsBlocking.isEmpty() && !targetJobsBlocking.isEmpty()) {
            message = Lang.get("services.merge.job.blocking.both", requestSourceJob.getName(), requestTargetJob.getName());

            jobListBlocking.addAll(sourceJobsBlocking);
            jobListBlocking.addAll(targetJobsBlocking);
        } else if (!sourceJobsBlocking.isEmpty()) {
            message = Lang.get("services.merge.job.blocking", requestSourceJob.getName());

            jobListBlocking.addAll(sourceJobsBlocking);
        } else {
            // This branch also covers a job that cannot be removed but reports no blocking jobs.
            // The message then names the target and the DTO list may be empty.
            message = Lang.get("services.merge.job.blocking", requestTargetJob.getName());
            jobListBlocking.addAll(targetJobsBlocking);
        }

        final List<MergeJobDto> dtoList = new ArrayList<>(jobListBlocking.size());

        for (Job job : jobListBlocking) {
            dtoList.add(toMergeJobDto(job));
        }

        final DateTime endTime = DatetimeUtils.getCurrentDatetime();
        // The failure event is raised only on this non-null path.
        addEventMergeJob(requestSourceJob, requestTargetJob, MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED, Seconds.secondsBetween(startTime, endTime).getSeconds());

        return new MergeJobResponseDto()
                .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                .setMessage(message)
                .setMergeJobDtos(dtoList);
    }

    private void mergeReIpOption(Job sourceJob, Job targetJob) {

    }

    private void mergeFullBackupSettingOption(Job sourceJob, Job targetJob) {
        // Copies six full-backup fields as a group, so the target takes over the source's whole
        // full-backup schedule.
        targetJob.getJobOptions().setFullBackupDayOfMonth(sourceJob.getJobOptions().getFullBackupDayOfMonth(false))
                .setFullBackupDayOfWeek(sourceJob.getJobOptions().getFullBackupDayOfWeek())
                .setFullBackupEveryJobRuns(sourceJob.getJobOptions().getFullBackupEveryJobRuns())
                .setFullBackupMode(sourceJob.getJobOptions().getFullBackupMode())
                .setFullBackupRunSettingsType(sourceJob.getJobOptions().getFullBackupRunSettingsType())
                .setRunFullOnPreFullFailed(sourceJob.getJobOptions().getRunFullOnPreFullFailed());
    }

    /**
     * Loads the source job's execution steps for this object's source vid. When both those steps
     * and the resolved executions exist, every execution is pointed at the target, and every step
     * is pointed at the target and at an execution. Because the inner loop runs once per
     * execution, each step ends up on the last execution in the list: with E1 and E2, every step
     * ends on E2.
     */
    private void updateJobExecution(final Job sourceJob, final Job targetJob, final List<JobExecution> targetJobExecutions, final JobObject jobObject) throws JobServiceException {
        try {
            // get JobExecutionStep of the source job by the source vid of the job object
            final List<JobExecutionStep> jobExecutionSourceJoSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", sourceJob, "sourceVid", jobObject.getSourceVid());
            // If either list is empty, nothing is saved and the steps stay attached to the source
            // job.
            if (!jobExecutionSourceJoSteps.isEmpty() && !targetJobExecutions.isEmpty()) {
                // Update JobExecution from sourceJob
                for (JobExecution jobExecution : targetJobExecutions) {
                    jobExecution.setJob(targetJob);
                    // Update JobExecutionStep from sourceJob
                    for (JobExecutionStep jobExecutionStep : jobExecutionSourceJoSteps) {
                        jobExecutionStep.setJob(targetJob);
                        jobExecutionStep.setJobExecution(jobExecution);
                    }
                }

                // Called once per moved object, so the same execution list is saved again on each
                // call.
                gr.save(targetJobExecutions);
                gr.save(jobExecutionSourceJoSteps);
            }
        } catch (Exception e) {
            // Any failure, including from the save calls, surfaces as a JobServiceException inside
            // the write block.
            throw new JobServiceException(e);
        }
    }

    // Update target job's merge slot to the source job vid
    private void updateJobMergeSlot(final Job sourceJob, final Job targetJob) throws Exception {
        // Stores the vid of the whole source job, which is the value canMerge and toMergeJobDto
        // later read back from the target.
        gr.write(() -> {
            targetJob.setMergeJobSlot(InventoryTypeService.toVid(sourceJob));
            gr.saveAndFlush(targetJob);
        });
    }

    /**
     * Treats the target as running only when it holds an exclusive lock with reason RUN. A shared
     * lock with RUN is not treated as running.
     */
    private boolean isTargetJobRunning(final Job requestTargetJob) {
        final LockedStatus targetLockedStatus = lockService.getLockedStatus(requestTargetJob);
        return targetLockedStatus.isExclusive() && targetLockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.RUN);
    }

    /**
     * Returns the target's executions when it has any. Otherwise it returns the source's, which
     * updateJobExecution then moves onto the target. For example, a target with none and a source
     * with 3 yields those 3. If both have executions, the source's are left where they are.
     */
    private List<JobExecution> resolveTargetJobExecution(final Job sourceJob, final Job targetJob) {
        List<JobExecution> sourceJobExecutions = gr.getMultipleByAttribute(JobExecution.class, null, "job", sourceJob);
        List<JobExecution> targetJobExecutions = gr.getMultipleByAttribute(JobExecution.class, null, "job", targetJob);
        if (!sourceJobExecutions.isEmpty() && targetJobExecutions.isEmpty()) {
            // Assign JobExecution from source job to target job
            targetJobExecutions = sourceJobExecutions;
        }
        return targetJobExecutions;
    }

    /**
     * Each log truncation mode is copied only when the source is not NONE and the target is NONE,
     * so a target with its own mode keeps it. A source SQL mode other than NONE fills a target
     * whose SQL mode is NONE, while the Exchange mode is decided separately.
     */
    private void mergeLogTruncationOption(Job sourceJob, Job targetJob) {
        final JobOptions.LOG_TRUNCATION_MODE logExTruncationModeSource = sourceJob.getJobOptions().getExchangeLogTruncationMode();
        final JobOptions.LOG_TRUNCATION_MODE logSqlTruncationModeSource = sourceJob.getJobOptions().getSqlLogTruncationMode();

        final JobOptions.LOG_TRUNCATION_MODE logExTruncationModeTarget = targetJob.getJobOptions().getExchangeLogTruncationMode();
        final JobOptions.LOG_TRUNCATION_MODE logSqlTruncationModeTarget = targetJob.getJobOptions().getSqlLogTruncationMode();

        if ((JobOptions.LOG_TRUNCATION_MODE.NONE != logExTruncationModeSource) && (JobOptions.LOG_TRUNCATION_MODE.NONE == logExTruncationModeTarget)) {
            targetJob.getJobOptions().setExchangeLogTruncationMode(logExTruncationModeSource);
        }
        if ((JobOptions.LOG_TRUNCATION_MODE.NONE != logSqlTruncationModeSource) && (JobOptions.LOG_TRUNCATION_MODE.NONE == logSqlTruncationModeTarget)) {
            targetJob.getJobOptions().setSqlLogTruncationMode(logSqlTruncationModeSource);
        }
    }

    /**
     * Uses the same rule as log truncation: a target whose mode is not NONE keeps it, and only a
     * NONE target takes the source's mode.
     */
    private void mergeAppAwareOption(Job sourceJob, Job targetJob) {
        final JobOptions.APP_AWARE_MODE appAwareModeSource = sourceJob.getJobOptions().getApplicationAwareMode();
        final JobOptions.APP_AWARE_MODE appAwareModeTarget = targetJob.getJobOptions().getApplicationAwareMode();

        if ((JobOptions.APP_AWARE_MODE.NONE != appAwareModeSource) && (JobOptions.APP_AWARE_MODE.NONE == appAwareModeTarget)) {
            targetJob.getJobOptions().setApplicationAwareMode(appAwareModeSource);
        }
    }

    /**
     * True as soon as one job object's target storage vid resolves to a BackupRepository set to
     * incremental with full backup. Items that are not repositories are skipped, and an empty
     * object list gives false.
     */
    private boolean hasFullBackupSetting(Job job) {
        List<JobObject> jobObjects = job.getObjects();
        if (jobObjects.isEmpty()) {
            return false;
        }
        for (JobObject jo : jobObjects) {
            Identifiable sourceItem = InventoryUtils.get(gr, jo.getTargetStorageVid());
            if (sourceItem instanceof BackupRepository) {
                if (((BackupRepository) sourceItem).isIncrementalWithFullBackup()) {
                    return true;
                }
            }
        }
        return false;
    }

    // source objects (job objects and child job objects) whose source vid also appears in the target job
    private List<SourceObject> getSameWorkloadObjects(final List<JobObject> sourceJobObjects, final List<ChildJobObject> sourceChildObjects,
            final List<JobObject> targetJobObjects, final List<ChildJobObject> targetChildObjects) {
        // Job objects and child objects are pooled per side. distinct then drops duplicate source
        // entries by equals, and each remaining source is kept when any target shares its source
        // vid. Source vids a, b against target vids b, c keep only the b object.
        final List<SourceObject> sourceObjects = new ArrayList<>(sourceJobObjects);
        final List<SourceObject> targetObjects = new ArrayList<>(targetJobObjects);
        if (!sourceChildObjects.isEmpty()) {
            sourceObjects.addAll(sourceChildObjects);
        }
        if (!targetChildObjects.isEmpty()) {
            targetObjects.addAll(targetChildObjects);
        }
        return sourceObjects.stream()
                .distinct()
                .filter(source -> targetObjects.stream().anyMatch(target -> target.getSourceVid().equals(source.getSourceVid())))
                .collect(Collectors.toList());
    }

    private String findUnsupportedTargetStorage(final List<JobObject> sourceJobObjects, final Job targetJob) {
        // No check is needed when the object list is null or the target is not in FiMode.
        if (sourceJobObjects == null || !targetJob.isFiMode()) {
            return null;
        }
        for (final JobObject jobObject : sourceJobObjects) {
            // Objects that already have a target vid are skipped.
            if (jobObject.getTargetVid() != null) {
                continue;
            }
            // the source item is only resolved for backup copy jobs
            final Identifiable sourceItem = Job.TYPE.BACKUP_COPY == targetJob.getType()
                    ? (Identifiable) InventoryUtils.get(gr, jobObject.getSourceVid())
                    : null;
            // The utility service decides support from the target job, the optional source item
            // and the object's target storage vid. The first repository it returns ends the scan.
            final BackupRepository repository = jobOperationUtilityService.findUnsupportedTargetStorage(targetJob, sourceItem, jobObject.getTargetStorageVid());
            if (repository != null) {
                return repository.getName();
            }
        }
        return null;
    }

    /**
     * An inner class and not static, so callers need an enclosing operation instance to create
     * one, for example operation.new Request(1, 2).
     */
    public class Request {
        private long sourceJobId;
        private long targetJobId;

        public Request(final long sourceJobId, final long targetJobId) {
            this.sourceJobId = sourceJobId;
            this.targetJobId = targetJobId;
        }

        public long getSourceJobId() {
            return sourceJobId;
        }

        public long getTargetJobId() {
            return targetJobId;
        }
    }

    /**
     * Pairs a merge outcome with a message and an optional lock reason. lockReason stays null
     * until set, and both setters return this for chaining.
     */
    public class Response {
        private MergeJobResponseDto.MERGE_JOB_RESPONSE mergeResult;
        private String message;
        private LockingConstants.LOCK_REASON lockReason;

        public Response(final MergeJobResponseDto.MERGE_JOB_RESPONSE mergeResult, final String message) {
            this.mergeResult = mergeResult;
            this.message = message;
        }

        public MergeJobResponseDto.MERGE_JOB_RESPONSE getMergeResult() {
            return mergeResult;
        }

        public Response setMergeResult(final MergeJobResponseDto.MERGE_JOB_RESPONSE mergeResult) {
            this.mergeResult = mergeResult;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public LockingConstants.LOCK_REASON getLockReason() {
            return lockReason;
        }

        public Response setLockReason(final LockingConstants.LOCK_REASON lockReason) {
            this.lockReason = lockReason;
            return this;
        }
    }

    /**
     * Carries the same two ids as Request but marks a canMerge precheck.
     */
    public class CanMergeRequest extends Request {

        public CanMergeRequest(final long sourceJobId, final long targetJobId) {
            super(sourceJobId, targetJobId);
        }
    }

    /**
     * canMerge false comes with the reason text; true comes with an empty reason.
     */
    public class CanMergeResponse {
        private boolean canMerge;
        private String message;

        public CanMergeResponse(final boolean canMerge, final String message) {
            this.canMerge = canMerge;
            this.message = message;
        }

        public boolean isCanMerge() {
            return canMerge;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Supports exactly BACKUP, BACKUP_COPY, REPLICATION and FILE_LEVEL. Every other type,
     * including a null type, reports true.
     */
    private boolean isJobTypeNotSupported(Job.TYPE type) {
        if (type == Job.TYPE.BACKUP || type == Job.TYPE.BACKUP_COPY || type == Job.TYPE.REPLICATION || type == Job.TYPE.FILE_LEVEL) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the checks in a fixed order, and the first one that fails sets the reason. An occupied
     * merge slot is checked first, so a target with a pending merge is refused before anything
     * else.
     */
    public CanMergeResponse canMerge(final CanMergeRequest request) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Job sourceJob = gr.get(Job.class, request.getSourceJobId());
                final Job targetJob = gr.get(Job.class, request.getTargetJobId());

                // The integration is looked up by the source hvType before any check runs, but it
                // is only used in the transporter step.
                JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(sourceJob.getHvType());
                boolean canMerge = false;
                String reason = "";
                // An occupied slot means a pending merge into this target, so the check reuses the
                // already-locked message.
                if (targetJob.getMergeJobSlot() != null) {
                    reason = Lang.get("services.job.merge.had.locked", targetJob.getName());
                } else if (sourceJob.getHvType() != targetJob.getHvType()) {
                    reason = Lang.get("services.merge.job.error.hypervisor.type", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getType() != targetJob.getType()) {
                    reason = Lang.get("services.merge.job.error.job.type", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getPolicyRuleGroup() != null && targetJob.getPolicyRuleGroup() != null) {
                    reason = Lang.get("services.merge.job.error.use.policy.view", sourceJob.getName(), targetJob.getName());
                } else if (sourceJob.getPolicyRuleGroup() == null && targetJob.getPolicyRuleGroup() != null) {
                    reason = Lang.get("services.merge.job.error.mix.policy.view", targetJob.getName());
                } else if (Job.TARGET_STORAGE_TYPE.TAPE == sourceJob.getTargetStorageType() || Job.TARGET_STORAGE_TYPE.TAPE == targetJob.getTargetStorageType()) {
                    reason = Lang.get("services.job.merge.not.support.storage.tape");
                } else {
                    // The types are equal by this point, so both calls test the same type.
                    if (isJobTypeNotSupported(sourceJob.getType()) || isJobTypeNotSupported(targetJob.getType())) {
                        reason = Lang.get("services.job.merge.unsupported.job.type");
                    } else {
                        // Both the integration's target transporter rule and the primary
                        // transporter rule must accept the pair.
                        if(!integration.canMergeTargetTransporters(sourceJob, targetJob) || !canMergePrimaryTransporters(sourceJob, targetJob)) {
                            reason = Lang.get("services.job.merge.transporter.not.support", targetJob.getName(), sourceJob.getName());
                        } else {
                            // Applies the same storage check that run performs, here on the source
                            // job's objects.
                            String unsupportedTarget = findUnsupportedTargetStorage(gr.getMultipleByAttribute(JobObject.class, null, "job", sourceJob), targetJob);
                            if (unsupportedTarget != null) {
                                reason = Lang.get("services.job.merge.target.storage.type.not.supported", unsupportedTarget, sourceJob.getName(), targetJob.getName());
                            } else {
                                canMerge = true;
                            }
                        }
                    }
                }
                return (T) new CanMergeResponse(canMerge, reason);
            }
        });
    }

    /**
     * Unlike the Job overload, this copies only the source vid and name of an overlapping object;
     * the subtype is set by the caller.
     */
    public MergeJobSameWorkloadDto toMergeJobDto(final SourceObject sourceObject) {
        return new MergeJobSameWorkloadDto()
                .setVid(sourceObject.getSourceVid())
                .setName(sourceObject.getName());
    }

    /**
     * Resolves the inventory item for the object's source vid and returns its subtype, which run
     * uses to detect mixed instance kinds.
     */
    private String getSubTypeInstance(final SourceObject sourceObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Identifiable localSourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
                return (T) InventoryTypeService.getSubType(localSourceItem);
            }
        });
    }

    /**
     * Accepts four combinations. Both jobs may be auto-selected, or both may use
     * TRANSPORTER_TYPE.ALL with the same host id. The source may use ALL with a host while the
     * target is auto. The source may have manual mappings while the target is auto. Anything else
     * fails, for example an auto source with a target that has its own host.
     */
    private boolean canMergePrimaryTransporters(final Job sourceJob, final Job targetJob) throws Exception {
        boolean canMerge = false;
        final TransporterHost sourceTransporter = sourceJob.getJobOptions().getSourceTransporterHost();
        final TransporterHost targetTransporter = targetJob.getJobOptions().getSourceTransporterHost();

        // Counts as auto-selected only with no source transporter host and no mapping that names a
        // host.
        final boolean isSourceAutoSelected = sourceTransporter == null && getManuallyConfiguredTransporter(sourceJob.getJobOptions()).isEmpty();
        final boolean isTargetAutoSelected = targetTransporter == null && getManuallyConfiguredTransporter(targetJob.getJobOptions()).isEmpty();

        final boolean isSourcePerVmTransporterSelected = JobOptions.TRANSPORTER_TYPE.ALL.equals(sourceJob.getJobOptions().getTransporterType()) && sourceTransporter != null;
        final boolean isTargetPerVmTransporterSelected = JobOptions.TRANSPORTER_TYPE.ALL.equals(targetJob.getJobOptions().getTransporterType()) && targetTransporter != null;

        // A mapping with a host counts as manual even if a source transporter host is also set.
        final boolean isSourcePerHostTransporterSelected = !getManuallyConfiguredTransporter(sourceJob.getJobOptions()).isEmpty();

        if (isSourceAutoSelected && isTargetAutoSelected) {
            canMerge = true;
        } else if (isSourcePerVmTransporterSelected && isTargetPerVmTransporterSelected && sourceTransporter.getId().equals(targetTransporter.getId())) {
            canMerge = true;
        } else if (isSourcePerVmTransporterSelected && isTargetAutoSelected) {
            canMerge = true;
        } else if (isSourcePerHostTransporterSelected && isTargetAutoSelected) {
            canMerge = true;
        }

        return canMerge;
    }

    /**
     * Mappings without a host are skipped, so a job whose mappings all lack hosts still counts as
     * auto-selected.
     */
    private List<TransporterHost> getManuallyConfiguredTransporter(final JobOptions jobOptions) throws Exception {
        final List<TransporterMapping> transporterMappings = getTransporterMappings(jobOptions);
        if (transporterMappings.isEmpty()) {
            return Collections.emptyList();
        }

        final List<TransporterHost> transporterHosts = new ArrayList<>();
        for (final TransporterMapping mapping : transporterMappings) {
            if (mapping.getTransporterHost() != null) {
                transporterHosts.add(mapping.getTransporterHost());
            }
        }

        return transporterHosts;
    }

    /**
     * Reads the mapping list from the options after gr.reattach, so the list is fetched through a
     * fresh read rather than from the passed-in instance.
     */
    private List<TransporterMapping> getTransporterMappings(final JobOptions options) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final JobOptions innerJobOptions = gr.reattach(options);
                return (T) innerJobOptions.getTransporterMapping();
            }
        });
    }
}
