/*
 * Saves a job from a JobDto in one of two ways: it writes the job, its options, schedules,
 * containers, objects, component mappings and site recovery actions into the store, or, for a
 * running job, it keeps the serialized DTO in the job's save slot. run claims or replaces the job
 * lock, hands the DTO to saveJob or saveRunningJob, and settles the lock in finally. saveJob
 * changes the model inside one write through updateJob, then updateJobChildren, then the
 * hypervisor integration. After the write it fires events, queues the cleanup tasks collected
 * during the change and logs the job before and after the save.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.TransporterMappingDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.BackupSourceReadinessGuard;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.AbstractJobSizeLimitEvent;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.JobMovedToGroupEvent;
import com.company.product.services.job.management.core.events.JobPriorityEditedAlarm;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.events.JobSizeLevel1LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel2LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel3LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel4LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel5LimitEvent;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasSourceVid;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SavepointComponentVids;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.scheduling.FullBackupSettingsDefaults;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.cartridge.core.dao.TapeCartridgeEraseDao;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.TransporterPoolService;
import com.company.product.services.util.lock.EditLockLostException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.CustomValidationUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean for the save operation. The members gr, alerter, lockService and
 * integrationLocatorService are used here without being declared, so they are inherited members.
 * Model reads and writes go through gr, either directly, inside its read and write blocks, or in
 * the closure that writeJobMetadata runs.
 */
@Component
public class SaveJobOperation extends AbstractJobModificationOperation {
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private TapeCartridgeEraseDao tapeCartridgeEraseDao;
    @Autowired

    private JobService jobService;
    @Autowired
    private IctService ictService;
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private BandwidthThrottlingService bandwidthThrottlingService;
    @Autowired
    private ManageJobLockingOperation manageJobLockingOperation;
    @Autowired
    private TransporterPoolService transporterPoolService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;
    @Autowired
    private TransporterService transporterService;
    /**
     * The settings bean registered as SettingsService. saveJob reads and writes the global flag
     * for ignoring the encryption warning through it.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Job-count thresholds for the size warnings. In generateJobSizeWarning each one is paired
     * with a heap limit, from 30 jobs under 2 GiB up to 300 jobs under 24 GiB.
     */
    private static final int JOB_SIZE_LEVEL_5 = 300;
    private static final int JOB_SIZE_LEVEL_4 = 200;
    private static final int JOB_SIZE_LEVEL_3 = 100;
    private static final int JOB_SIZE_LEVEL_2 = 50;
    private static final int JOB_SIZE_LEVEL_1 = 30;
    /**
     * Above this many source objects, logJobSave writes only a summary with the count instead of
     * one entry per item, unless global debug mode is on.
     */
    private static final int MAX_SOURCE_OBJECT_COUNT_TO_LOG = 500;
    /** Next-run actions that remove the source item from the job (keeping or removing its target).
     * The forget actions are not listed: they keep the source in the job and only drop the target link. */
    private static final Set<SourceObjectDto.NEXT_RUN_ACTION> REMOVAL_NEXT_ACTIONS = CollectionUtils.set(
            SourceObjectDto.NEXT_RUN_ACTION.DELETE_KEEP_TARGET,
            SourceObjectDto.NEXT_RUN_ACTION.DELETE_REMOVE_TARGET
    );

    /**
     * Entry point for every save. A DTO without a valid id creates a job and takes no lock. An
     * existing job must hold the edit lock named by the DTO's lock UUID. When the request does not
     * demand the edit lock, a timed lock replaces it instead. Any failure, including a lost lock,
     * reaches the caller as a JobServiceException.
     */
    public SaveJobResponseDto run(SaveJobRequest request) throws JobServiceException {
        LockResult lock = null;
        boolean isNew = false;
        boolean editLockClaimed = false;
        boolean completed = false;
        try {
            JobDto dto = request.getDto();
            isNew = !ValidationUtils.isValidId(dto.getId());
            if (!isNew) {
                // A null result from claimEditLock is treated as a lost edit lock. For a non-null
                // result, granted() decides whether finally may release the edit lock after a
                // failed save.
                lock = manageJobLockingOperation.claimEditLock(dto.getLockUuid(), dto.getId(), dto.isEditRunningJob());
                if (lock == null) {
                    if (request.isRequireEditLock()) {
                        alerter.l7warn("services.job.edit.lock.lost", dto.getId());
                        throw new EditLockLostException(Lang.get("services.job.edit.lock.lost.save"));
                    }
                    // When the edit lock is not required, the save falls back to replacing the
                    // timed lock. assertLocked then checks whichever lock was obtained, using the
                    // cant.lock message.
                    lock = manageJobLockingOperation.replaceTimedLock(dto.getLockUuid(), dto.getId(), dto.isEditRunningJob());
                } else {
                    editLockClaimed = lock.granted();
                }
                LockUtils.assertLocked(lock, "services.job.cant.lock");
            }
            SaveJobResponseDto response;
            // A running job is not rewritten directly. Its edit goes to saveRunningJob, which
            // keeps the DTO in the job's save slot. Every other save rewrites the job through
            // saveJob.
            if (dto.isEditRunningJob()) {
                response = saveRunningJob(dto);
            } else {
                response = saveJob(dto, lock, request.isEnabled(), request.getOrigin());
            }
            // completed is set only after the chosen save has returned, so finally can tell a
            // failed save from a successful one.
            completed = true;
            return response;
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions are wrapped. A
            // JobServiceException thrown by updateJob or updateJobChildren is therefore wrapped a
            // second time.
            throw new JobServiceException(t);
        } finally {
            // a claimed edit lock is released if the save did not complete; otherwise the save lock is ended
            if (editLockClaimed && !completed) {
                // When the save failed and an edit lock was granted, that edit lock is released.
                // In every other case endSaveLock runs with the lock, which may be null for a new
                // job. saveJob has already called endSaveLock once on its successful path.
                manageJobLockingOperation.releaseEditLock(lock.getUuid());
            } else {
                endSaveLock(lock);
            }
            if (isNew) {
                // This runs in finally, after the save. On success the instance count includes the
                // new job, and the check also runs when the creation failed.
                int jobCount = gr.getInstanceCount(Job.class);
                generateJobSizeWarning(jobCount);
            }
        }
    }

    /**
     * Ends the lock taken for the save. When a lock exists, completeEditLock is tried first, and
     * lockService.unlock runs only if that returns false. A null lock goes straight to
     * lockService.unlock.
     */
    private void endSaveLock(@N final LockResult lock) {
        if (lock == null || !manageJobLockingOperation.completeEditLock(lock.getUuid())) {
            lockService.unlock(lock);
        }
    }

    /**
     * Raises at most one job-size alarm per call. It picks the highest level whose job count is
     * reached, whose heap limit is not reached, and whose alarm is not already active. When a
     * level's alarm already exists, the chain falls through to the lower levels. Example: 120 jobs
     * with a 6 GiB heap fail the counts for levels 5 and 4. Level 3 (at least 100 jobs, heap under
     * 8 GiB) fires if no level 3 alarm exists yet.
     */
    private void generateJobSizeWarning(int jobCount) {
        AbstractJobSizeLimitEvent event = null;
        long maxMemory = getMaxMemory();
        // The heap limits are byte counts: 24 GiB for level 5, then 16, 8, 4 and 2 GiB for levels
        // 4 down to 1. A heap at or above a limit suppresses that level.
        if (jobCount >= JOB_SIZE_LEVEL_5
                && maxMemory < 25769803776L
                && alarmDoesNotExist(JobSizeLevel5LimitEvent.class)
        ) {
            event = new JobSizeLevel5LimitEvent();
        } else if (jobCount >= JOB_SIZE_LEVEL_4
                && maxMemory <    17179869184L
                && alarmDoesNotExist(JobSizeLevel4LimitEvent.class)
        ) {
            event = new JobSizeLevel4LimitEvent();
        } else if (jobCount >= JOB_SIZE_LEVEL_3
                && maxMemory <    8589934592L
                && alarmDoesNotExist(JobSizeLevel3LimitEvent.class)
        ) {
            event = new JobSizeLevel3LimitEvent();
        } else if (jobCount >= JOB_SIZE_LEVEL_2
                && maxMemory <    4294967296L
                && alarmDoesNotExist(JobSizeLevel2LimitEvent.class)
        ) {
            event = new JobSizeLevel2LimitEvent();
        } else if (jobCount >= JOB_SIZE_LEVEL_1
                && maxMemory <    2147483648L
                && alarmDoesNotExist(JobSizeLevel1LimitEvent.class)
        ) {
            event = new JobSizeLevel1LimitEvent();
        }
        if (event != null) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB, event);
        }
    }

    /**
     * Returns the maximum memory of the VM, taken from the -Xmx argument when it can be parsed,
     * otherwise from the runtime.
     *
     * @return The maximum memory in bytes.
     */
    private static long getMaxMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Runtime.maxMemory is the fallback. It is kept when no argument contains -xmx or when
        // parseXmx returns null for that argument.
        long maxMemory = runtime.maxMemory();
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> inputArguments = runtimeMxBean.getInputArguments();
        for (String inputArgument : inputArguments) {
            // Arguments are lower-cased, so -Xmx4G and -xmx4g both match, and the suffix reaches
            // parseXmx as a lower-case letter.
            inputArgument = inputArgument.toLowerCase();
            if (!inputArgument.contains("-xmx")) {
                continue;
            }
            Long xmxValueInBytes = parseXmx(inputArgument);
            maxMemory = xmxValueInBytes != null ? xmxValueInBytes : maxMemory;
            // Only the first argument containing -xmx is examined. Later ones are ignored even
            // when the first one does not parse.
            break;
        }
        return maxMemory;
    }

    /**
     * Reads the digits right after the first -xmx in an already lower-cased argument and scales
     * them by the suffix letter. The suffixes g, m, k and t multiply by 1024 to the powers 3, 2, 1
     * and 4; any other character, or none, leaves the value as bytes. Example: -xmx4g gives the
     * digits 4 and the suffix g, so the result is 4 * 1024^3 = 4294967296.
     */
    private static Long parseXmx(String inputArgument) {
        // Adding 4 skips the four characters of -xmx. The caller has already checked contains, so
        // indexOf cannot be -1 here.
        int startValueIndex = inputArgument.indexOf("-xmx") + 4;

        StringBuilder valueStringBuilder = new StringBuilder();
        char typeChar = 0;
        for (int i = startValueIndex; i < inputArgument.length(); i++) {
            char c = inputArgument.charAt(i);
            // Collection stops at the first non-digit, which becomes the suffix. For -xmx512m the
            // digits are 512 and the suffix is m.
            if (Character.isDigit(c)) {
                valueStringBuilder.append(c);
            } else {
                typeChar = c;
                break;
            }
        }
        String valueString = valueStringBuilder.toString();

        // When -xmx is followed directly by a letter or by nothing, there are no digits. Returning
        // null tells getMaxMemory to keep the runtime value.
        if (valueString.isEmpty()) {
            return null;
        }

        // A run of digits longer than a long can hold makes Long.parseLong throw
        // NumberFormatException.
        long value = Long.parseLong(valueString);
        Long result;

        switch (typeChar) {
            case 'g':
                // Dividing back by the same factors detects a multiplication that wrapped around.
                // On wrap-around the result becomes null and the runtime value is used instead.
                // Example: 4g multiplies to 4294967296 and divides back to 4, so the value is
                // kept.
                result = value * 1024L * 1024L * 1024L;
                result = result / 1024L / 1024L / 1024L == value ? result : null;
                break;
            case 'm':
                result = value * 1024L * 1024L;
                result = result / 1024L / 1024L == value ? result : null;
                break;
            case 'k':
                result = value * 1024L;
                result = result / 1024L == value ? result : null;
                break;
            case 't':
                result = value * 1024L * 1024L * 1024L * 1024L;
                result = result / 1024L / 1024L / 1024L / 1024L == value ? result : null;
                break;
            // A value with no suffix, or with an unrecognised one, is taken as bytes. For example,
            // -xmx1073741824 gives 1073741824.
            default:
                result = value;
        }

        return result;
    }

    /**
     * Reports whether no alarm of the given class is active. If the lookup throws, the error goes
     * to alerter.error and false is returned, so generateJobSizeWarning skips that level and falls
     * through to the next lower one.
     */
    private boolean alarmDoesNotExist(Class<?> basicEvent) {
        try {
            return !alerter.exist(basicEvent);
        } catch (Throwable t) {
            alerter.error(t);
        }
        return false;
    }

    /**
     * Saves the job outside the running-job save slot path.
     */
    private SaveJobResponseDto saveJob(JobDto dto, LockResult lock, boolean enabled,
            SaveJobRequest.SAVE_ORIGIN origin) throws Exception {
        boolean isNew = !ValidationUtils.isValidId(dto.getId());
        boolean isCloneJob = origin == SaveJobRequest.SAVE_ORIGIN.CLONE;
        // The mini editor origin skips only the component mapping update in
        // createOrUpdateJobObject. The clone flag, computed just above, goes on as the flag that
        // skips the mapping source checks there.
        boolean skipComponentMappingCheck = origin == SaveJobRequest.SAVE_ORIGIN.UI_MINI_EDITOR;
        // Clone and save slot origins skip the schedule editor maxima.
        boolean skipIntervalMaxima = origin == SaveJobRequest.SAVE_ORIGIN.CLONE || origin == SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT;
        // tapeJob is read from the stored job before the write. An existing backup-copy-to-tape
        // job therefore has its source objects locked by writeJobMetadata, while a new job never
        // takes that lock.
        boolean tapeJob = false;
        // Tape jobs lock their source objects during the metadata write.
        if (!isNew) {
            // logJobSave(storedJob, true) records the state before the edit. It returns quietly
            // when no job is stored under the id.
            Job storedJob = gr.get(Job.class, dto.getId());
            logJobSave(storedJob, true);
            tapeJob = storedJob != null && storedJob.isBackupCopyToTape();
        }
        List<TaskClosure> postUpdateTaskList = new ArrayList<>();
        // A one-element array is used because the lambda may only capture effectively final
        // locals. The id is only known after gr.save has run inside the write.
        final Long[] jobId = new Long[1];
        writeJobMetadata(dto.getId(), tapeJob, () -> {
            // A new Job is built inside the write, so updateJob, the job-type support check and
            // updateJobChildren all change the model within the same gr.write call.
            Job job = isNew ? new Job() : gr.get(Job.class, dto.getId());
            updateJob(isNew, job, dto, enabled, isCloneJob, skipIntervalMaxima, postUpdateTaskList);
            // The hypervisor refuses a job type it does not serve here, once, whatever items the job names.
            integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType()).assertJobTypeSupported(job.getType());
            // updateJobChildren must follow updateJob. It reads the job type, the hypervisor type
            // and the naming type from the job options, and updateJob sets all of these for a new
            // job.
            updateJobChildren(isNew, job, dto, isCloneJob, skipComponentMappingCheck, postUpdateTaskList);
            // The loop iterates the objects of the instance that gr.save returned. The integration
            // may then change each object, and the job is saved a second time afterwards.
            job = gr.save(job);
            for (JobObject jo : job.getObjects()) {
                createOrUpdateChildJobObject(job, jo, dto);
            }
            gr.save(job);
            jobId[0] = job.getId();
        });
        // The job is reloaded by id after gr.write has returned, and everything below works on
        // this instance.
        Job job = gr.get(Job.class, jobId[0]);
        // A null rule id array from the DTO becomes an empty list for setRuleTarget.
        List<Long> ruleIds = dto.getBandwidthThrottlingRuleIds() == null ? Collections.emptyList() : Arrays.asList(dto.getBandwidthThrottlingRuleIds());
        bandwidthThrottlingService.setRuleTarget(InventoryTypeService.toVid(job), ruleIds);
        // The lock is ended here, before events, alarms and post-save tasks. run's finally calls
        // endSaveLock once more with the same lock.
        endSaveLock(lock);
        fireEvents(isNew, job, origin);
        // A regular save dismisses the alarm that saveRunningJob raises when it keeps a DTO in the
        // save slot.
        alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);
        // The tasks collected by updateJob and updateJobChildren (orphan journal cleanup, target
        // removal and custom-state removal) are queued only after the write has returned. Each
        // runs under the system account with the same task name.
        if (!postUpdateTaskList.isEmpty()) {
            String taskName = Lang.get("services.job.task.post.save.job", job.getName());
            for (final TaskClosure taskClosure : postUpdateTaskList) {
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), taskClosure);
            }
        }
        // runIctOnAllJobs is requested asynchronously after every regular save, with the reason
        // AFTER_JOB_GROUP_CHANGE, whether or not the group actually changed.
        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));

        // The global ignore-warning setting is written only while it is still false, so once a
        // save stores true, later saves leave it true. Example: a DTO with
        // shouldIgnoreEncryptionWarning null stores false, while one with true stores true for
        // good.
        if (!settingsService.getBooleanValue("user.manage.backup.encryption.ignore.warning", false)) {
            boolean shouldIgnore = dto.getOptions().getShouldIgnoreEncryptionWarning() != null
                    && dto.getOptions().getShouldIgnoreEncryptionWarning();
            settingsService.setValue("user.manage.backup.encryption.ignore.warning", shouldIgnore
                    ? Boolean.TRUE.toString()
                    : Boolean.FALSE.toString()
            );
        }

        // This after-save entry is read from the reloaded job, so it pairs with the before-save
        // entry written earlier.
        logJobSave(job, false);

        return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
    }

    /**
     * Runs the job metadata mutation in a write transaction; for tape jobs the job's source objects
     * are locked first.
     */
    void writeJobMetadata(Long jobId, boolean tapeJob, ExecuteClosure mutation) throws Exception {
        gr.write(() -> {
            if (tapeJob) {
                // The source objects are locked inside the same write block and before the
                // mutation runs, so the mutation of a tape job always runs after the lock call.
                tapeCartridgeEraseDao.lockJobSourceObjects(jobId);
            }
            mutation.execute();
        });
    }

    /**
     * Collects journal cleanup targets for stored job objects that the DTO marks
     * FORGET_KEEP_TARGET or FORGET_REMOVE_TARGET. Objects missing from the DTO, or marked with
     * other actions, add nothing, and a null DTO object array gives an empty list. updateJob calls
     * this before updateJobChildren clears the target of forgotten objects, so the utility service
     * still sees each object as stored.
     */
    private List<RealtimeReplicationJobService.OrphanJournalCleanupTarget> captureForgottenReplicaCleanups(
            Job job,
            JobDto dto
    ) {
        List<RealtimeReplicationJobService.OrphanJournalCleanupTarget> targets = new ArrayList<>();
        if (dto.getObjects() == null) {
            return targets;
        }

        Map<String, JobObjectDto> dtoBySourceVid = new HashMap<>();
        for (JobObjectDto jobObjectDto : dto.getObjects()) {
            // The map is keyed by source VID. When two DTOs share a source VID, the later one
            // wins.
            dtoBySourceVid.put(jobObjectDto.getSourceVid(), jobObjectDto);
        }

        for (JobObject jobObject : job.getObjects()) {
            JobObjectDto jobObjectDto = dtoBySourceVid.get(jobObject.getSourceVid());
            if (jobObjectDto == null) {
                continue;
            }
            if (jobObjectDto.getNextRunAction() == SourceObjectDto.NEXT_RUN_ACTION.FORGET_KEEP_TARGET
                    || jobObjectDto.getNextRunAction() == SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET) {
                RealtimeReplicationJobService.OrphanJournalCleanupTarget target = jobOperationUtilityService
                        .captureOrphanJournalCleanupTarget(job, jobObject);
                // The utility service may return null for an object. Such objects are left out of
                // the list.
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Emits the alarms and events that follow a regular save. The edited alarm follows
     * job.getEdited(): updateJob or createOrUpdateJobObject set that flag when options or objects
     * changed, and the alarm is dismissed otherwise. A created or modified event carries a
     * descriptor of the job's activity and hypervisor. A new job that has a group also gets a
     * moved-to-group event.
     */
    private void fireEvents(boolean isNew, Job job, SaveJobRequest.SAVE_ORIGIN origin) {
        if (job.getEdited()) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobEditedAlarm(job, origin));
        } else {
            alerter.dismissAlarmsWithName(job, JobEditedAlarm.class);
        }
        JobTypeDescriptor descriptor = eventRenderingService
                .describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), null);
        if (isNew) {
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobCreatedEvent(job, descriptor, origin));
        } else {
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobModifiedEvent(job, descriptor, origin));
        }
        if (isNew) {
            Group group = getGroup(job);
            if (group != null) {
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMovedToGroupEvent(job, group));
            }
        }
    }

    /**
     * Returns the group of the job.
     *
     * @param job The item.
     * @return The reattached group, or null if not set.
     */
    public Group getGroup(Job job) {
        if (job.getGroup() != null) {
            return gr.reattach(job.getGroup());
        }
        return null;
    }

    /**
     * Stores the edited DTO into the save slot of a running job. A changed job priority is applied
     * to the running job right away.
     *
     * @param dto the structure holding all the job content
     * @return save job result
     * @throws Exception if validation or the write fails
     */

    private SaveJobResponseDto saveRunningJob(final JobDto dto) throws Exception {
        Job job = gr.get(Job.class, dto.getId());
        // Only a job in RUNNING status accepts a save-slot edit. Any other status gets a
        // JOB_NOT_RUNNING result rather than an exception.
        if (job.getStatus() != Job.STATUS.RUNNING) {
            return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.JOB_NOT_RUNNING);
        }
        Long jobExecutionId = jobService.getCurrentJobExecutionId(job);
        // The DTO must name the execution that is current. A null current execution id skips the
        // check. Example: a current id of 42 with a DTO id of 41 returns JOB_NOT_SAME_EXECUTION.
        if (jobExecutionId != null && !jobExecutionId.equals(dto.getCurrentJobExecutionId())) {
            return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.JOB_NOT_SAME_EXECUTION);
        }
        final List<JobScheduleProperties> storedSchedules = new ArrayList<>();
        // The stored schedules are copied inside a read, so the maxima check can compare against
        // them after the read has ended.
        gr.read(() -> {
            final List<JobScheduleProperties> attached = gr.reattach(job).getJobSchedules();
            if (attached != null) {
                storedSchedules.addAll(attached);
            }
        });
        // Unlike in saveJob, both interval checks run here with no exemption for any origin.
        assertScheduleIntervalsAreUsable(dto.getSchedules());
        assertScheduleIntervalsWithinEditorMaxima(storedSchedules, dto.getSchedules());
        // The save slot write below skips the per-object checks of the regular save, so the
        // targets and sources are validated here.
        assertTargetStoragesSupported(job, dto);
        assertTargetsUnchangedWhileRunning(job, dto);
        assertBackupSourcesReady(job, dto);
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The whole DTO is stored as JSON with the shared Gson instance. The new string
                // replaces any earlier save slot content.
                Gson gson = SerializationUtils.getSharedGsonInstance();
                job.setSaveSlot(gson.toJson(dto, JobDto.class));
                JobOptions localJobOptions = job.getJobOptions();
                Integer currentJobPriority = localJobOptions != null ? localJobOptions.getJobPriority() : null;
                Integer newJobPriority = dto.getOptions().getJobPriority();
                // A priority counts as changed only when one is stored. Stored 3 to 5 is a change,
                // and stored 3 to null is also a change, but stored null to 5 is not.
                boolean isJobPriorityChanged = currentJobPriority != null && !currentJobPriority.equals(newJobPriority);
                /*
                    The DTO is kept in the save slot. A changed job priority is applied to the job options
                    and the transporter load requests immediately instead of waiting for the save slot.
                 */
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobSaveSlotAlarm(job));
                gr.saveInNew(job);
                if (isJobPriorityChanged) {
                    alerter.l7info("services.job.running.edit.priority",
                            job.getId(), job.getName(), currentJobPriority, newJobPriority);
                    localJobOptions.setJobPriority(newJobPriority);
                    alerter.dismissAlarmsWithName(job, JobPriorityEditedAlarm.class);
                    // The new priority is pushed to the transporter load requests of the job id,
                    // and the previous priority alarm is replaced by a fresh one.
                    transporterLoadManagerService.updateJobPriorityToTransporterLoadRequest(
                            job.getId(), newJobPriority);
                    alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobPriorityEditedAlarm(job));
                }
                // The unchecked cast matches the generic signature of ExecuteAndReturnClosure. The
                // result carries OK and the job id.
                return (T) new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
            }
        });
    }

    /**
     * Rejects new or changed target storages of a running-job edit that the job does not support.
     * Stored objects and container targets are compared with the DTO to find the changed ones.
     */
    private void assertTargetStoragesSupported(Job job, JobDto dto) throws Exception {
        // Both maps are filled in one read. A stored container with no target maps to null, so any
        // target the DTO gives it counts as changed.
        final Map<String, JobObject> storedObjects = new HashMap<>();
        final Map<String, String> storedContainerTargets = new HashMap<>();
        gr.read(() -> {
            Job attached = gr.reattach(job);
            if (attached.getObjects() != null) {
                for (JobObject jobObject : attached.getObjects()) {
                    storedObjects.put(jobObject.getSourceVid(), jobObject);
                }
            }
            if (attached.getContainers() != null) {
                for (JobContainer jobContainer : attached.getContainers()) {
                    List<String> targetVid = jobContainer.getTargetVid();
                    storedContainerTargets.put(jobContainer.getSourceVid(),
                            targetVid != null && !targetVid.isEmpty() ? targetVid.get(0) : null);
                }
            }
        });
        String[] excludedVid = dto.getOptions() != null ? dto.getOptions().getExcludedVid() : null;
        if (dto.getObjects() != null) {
            // Only DTO objects that name a target storage are considered. Null elements and
            // objects with a removal action are passed over.
            for (JobObjectDto joDto : dto.getObjects()) {
                // items being removed from the job (REMOVAL_NEXT_ACTIONS) are not checked
                if (joDto != null && joDto.getTargetStorageVid() != null
                        && !REMOVAL_NEXT_ACTIONS.contains(joDto.getNextRunAction())) {
                    JobObject stored = storedObjects.get(joDto.getSourceVid());
                    // stored items that are excluded are not checked
                    if (stored != null && ArrayUtils.contains(excludedVid, joDto.getSourceVid())) {
                        continue;
                    }
                    // Example: a stored object on storage A that is saved with A again is skipped
                    // in normal mode. A new object, or one moved to storage B, is checked.
                    boolean establishesTarget = stored == null
                            || !joDto.getTargetStorageVid().equals(stored.getTargetStorageVid())
                            // in FI mode an object without a target is checked even if the storage is unchanged
                            || (job.isFiMode() && stored.getTargetVid() == null);
                    if (establishesTarget) {
                        jobOperationUtilityService.assertTargetStorageSupported(job,
                                InventoryUtils.get(gr, joDto.getSourceVid()), joDto.getTargetStorageVid());
                    }
                }
            }
        }
        // a BACKUP/BACKUP_COPY job's container target is the repository, so a changed one is checked too
        boolean containerTargetIsARepository = Job.TYPE.BACKUP == job.getType()
                || Job.TYPE.BACKUP_COPY == job.getType();
        // Only the first target of each container DTO is compared with the stored first target. A
        // null or empty target array is passed over.
        if (containerTargetIsARepository && dto.getContainers() != null) {
            for (JobContainerDto jcDto : dto.getContainers()) {
                if (jcDto != null && jcDto.getTargetVid() != null && jcDto.getTargetVid().length != 0) {
                    String targetStorageVid = jcDto.getTargetVid()[0];
                    if (targetStorageVid != null && !targetStorageVid.equals(
                            storedContainerTargets.get(jcDto.getSourceVid()))) {
                        jobOperationUtilityService.assertTargetStorageSupported(job, targetStorageVid);
                    }
                }
            }
        }
    }

    /**
     * Rejects a running-job edit that changes the target, the target storage or the target LU of
     * an object already in the job; objects new to the job are not compared. The plain target is
     * treated differently from the other two: a DTO target counts as a change even when the stored
     * object has none. Example: stored target null with DTO target T throws, while stored storage
     * null with DTO storage S does not.
     */
    private void assertTargetsUnchangedWhileRunning(Job job, JobDto dto) throws Exception {
        if (dto.getObjects() == null) {
            return;
        }
        final Map<String, JobObject> storedObjects = new HashMap<>();
        // An array slot, so the read lambda can hand the flag back to the method.
        final boolean[] ignoreTargets = new boolean[1];
        gr.read(() -> {
            Job attached = gr.reattach(job);
            // FLASH_BOOT jobs are not checked
            ignoreTargets[0] = Job.TYPE.FLASH_BOOT == attached.getType();
            if (attached.getObjects() != null) {
                for (JobObject jobObject : attached.getObjects()) {
                    storedObjects.put(jobObject.getSourceVid(), jobObject);
                }
            }
        });
        if (ignoreTargets[0]) {
            return;
        }
        for (JobObjectDto joDto : dto.getObjects()) {
            JobObject stored = joDto == null ? null : storedObjects.get(joDto.getSourceVid());
            if (stored != null) {
                boolean targetChanged = joDto.getTargetVid() != null
                        && !joDto.getTargetVid().equals(stored.getTargetVid());
                // a target storage or LU change is rejected only when both sides are set
                boolean targetStorageChanged = joDto.getTargetStorageVid() != null
                        && stored.getTargetStorageVid() != null
                        && !joDto.getTargetStorageVid().equals(stored.getTargetStorageVid());
                boolean targetLuChanged = joDto.getTargetLuVid() != null
                        && stored.getTargetLuVid() != null
                        && !joDto.getTargetLuVid().equals(stored.getTargetLuVid());
                if (targetChanged || targetStorageChanged || targetLuChanged) {
                    throw new FeatureNotSupportedException(Lang.get("services.job.running.edit.target.changed"));
                }
            }
        }
    }

    /**
     * Checks that the backup sources of a running-job edit are ready, using the pinned savepoint of
     * each item. Items being removed from the job are skipped.
     */
    private void assertBackupSourcesReady(final Job job, final JobDto dto) throws Exception {
        if (dto.getObjects() == null) {
            return;
        }
        final Set<String> storedSourceVids = new HashSet<>();
        gr.read(() -> {
            Job attached = gr.reattach(job);
            if (attached.getObjects() != null) {
                for (JobObject jobObject : attached.getObjects()) {
                    storedSourceVids.add(jobObject.getSourceVid());
                }
            }
        });
        String[] excludedVid = dto.getOptions() != null ? dto.getOptions().getExcludedVid() : null;
        List<BackupSourceReadinessGuard.SourceRef> sources = new ArrayList<>();
        // An item is checked when it is not being removed and at least one of these holds: it has
        // a next-run action, it is new to the job, or it is not excluded. Example: a stored,
        // excluded item with no action is skipped, but an excluded item new to the job is still
        // checked.
        for (JobObjectDto joDto : dto.getObjects()) {
            // stored items that are excluded and have no next-run action are skipped
            if (joDto != null && !REMOVAL_NEXT_ACTIONS.contains(joDto.getNextRunAction())
                    && (joDto.getNextRunAction() != null
                    || !storedSourceVids.contains(joDto.getSourceVid())
                    || !ArrayUtils.contains(excludedVid, joDto.getSourceVid()))) {
                Identifiable sourceItem = InventoryUtils.get(gr, joDto.getSourceVid());
                // Only sources that resolve to a BackupObject go to the readiness guard. Other
                // inventory items and unknown VIDs are left out.
                if (sourceItem instanceof BackupObject) {
                    sources.add(new BackupSourceReadinessGuard.SourceRef(
                            (BackupObject) sourceItem, resolvePinnedSavepoint(joDto.getSavepointVid())));
                }
            }
        }
        // All collected sources go to the guard in one call, and the list may be empty.
        backupService.assertSourcesReady(sources);
    }

    /**
     * Resolves a pinned savepoint VID; null when no VID is given or the savepoint does not exist.
     */
    @N
    private Savepoint resolvePinnedSavepoint(@N String savepointVid) {
        return savepointVid == null ? null : (Savepoint) InventoryUtils.get(gr, savepointVid);
    }

    /**
     * Updates the job.
     *
     * @param skipIntervalMaxima skips the schedule editor maxima check
     * @throws JobServiceException
     */
    private void updateJob(boolean isNew, Job job, final JobDto dto, boolean isEnabled, boolean isCloneJob,
            boolean skipIntervalMaxima, List<TaskClosure> postUpdateTaskList) throws JobServiceException {
        try {
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
            boolean isEdit = !isCloneJob && !isNew;
            if (isNew) {
                // The group is looked up only for a new job, and only when the DTO names a valid
                // group id. An existing job keeps its group in this method.
                Group group = ValidationUtils.isValidId(dto.getGroupId()) ? gr.get(Group.class, dto.getGroupId())
                        : null;
                job.setEnabled(isEnabled).setEnabledSince(currentDatetime).setEdited(false).setLicensed(true)
                        .setStatus(Job.STATUS.OK).setGroup(group);
            }
            // The edited flag is cleared on every save. It is set again only by changed options
            // below or by a changed job object in createOrUpdateJobObject, so it reflects this
            // save alone.
            job.setEdited(false);
            if (!isNew) {
                // The cleanup targets are captured while the forgotten objects still hold their
                // targets. The resulting task runs only through saveJob's queue, after the write.
                List<RealtimeReplicationJobService.OrphanJournalCleanupTarget> orphanCleanupTargets =
                        captureForgottenReplicaCleanups(job, dto);
                TaskClosure cleanupTask = jobOperationUtilityService.createOrphanJournalCleanupTask(orphanCleanupTargets);
                if (cleanupTask != null) {
                    postUpdateTaskList.add(cleanupTask);
                }
            }

            // The stored schedule list is reused and filled in place by populateSchedules. A job
            // without schedules starts from an empty list, and a null DTO array counts as no
            // schedules.
            List<JobScheduleProperties> jobSchedules = job.getJobSchedules() != null
                    ? job.getJobSchedules()
                    : new ArrayList<>();
            ScheduleDto[] submittedSchedules = dto.getSchedules() != null
                    ? dto.getSchedules()
                    : new ScheduleDto[0];
            assertScheduleIntervalsAreUsable(submittedSchedules);
            if (!skipIntervalMaxima) {
                assertScheduleIntervalsWithinEditorMaxima(jobSchedules, submittedSchedules);
            }
            populateSchedules(jobSchedules, submittedSchedules, isCloneJob);
            // An empty result gets one default schedule, so the job always has at least one and
            // getFirst below finds an element.
            if (jobSchedules.isEmpty()) {
                JobScheduleProperties defaultSchedule = new JobScheduleProperties();
                applyDefaultSchedule(defaultSchedule);
                jobSchedules.add(defaultSchedule);
            }
            if (isNew) {
                JobStatistics js = JobStatistics.newEmpty().setUpdated(currentDatetime);
                job.setStatistics(js);
            }
            if (!isNew) {
                // only a backup copy job with classic retention passes its retention policy to the change check
                RetentionPolicyDto retentionPolicy = (!dto.isScheduleRetention()
                        && ApiConstants.JOB_TYPE.BACKUP_COPY == dto.getType())
                        ? dto.getOptions().getRetentionPolicy()
                        : null;
                // Example: an edited BACKUP_COPY job with classic retention passes its DTO policy
                // to the change check. A job with schedule retention, or of any other type, passes
                // null.
                boolean hasChangedSavepointRetentionSettingSinceLastRun =
                        hasChangedSavepointRetentionSettingSinceLastRun(job, dto.getSchedules(), retentionPolicy);
                job.setHasChangedSavepointRetentionSettingSinceLastRun(
                        hasChangedSavepointRetentionSettingSinceLastRun);
            }
            // For cloned or edited backup copy jobs with schedule retention, a missing policy or
            // mode is filled in. It becomes RULESET when the first schedule has custom retention
            // info, otherwise EXACT for a disk target and FOREVER for any other target type.
            // create below then reads this policy from the DTO.
            if ((isCloneJob || isEdit) && dto.isScheduleRetention() && dto.getType() == ApiConstants.JOB_TYPE.BACKUP_COPY) {
                if (dto.getOptions().getRetentionPolicy() == null
                        || dto.getOptions().getRetentionPolicy().getRetentionMode() == null) {
                    ApiConstants.SAVEPOINT_RETENTION_MODE retentionMode = ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET;
                    if (!jobSchedules.getFirst().hasCustomRetentionSettingInfo()) {
                        retentionMode = dto.getTargetStorageType() == ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK
                                ? ApiConstants.SAVEPOINT_RETENTION_MODE.EXACT
                                : ApiConstants.SAVEPOINT_RETENTION_MODE.FOREVER;
                    }
                    dto.getOptions().setRetentionPolicy(new RetentionPolicyDto().setRetentionMode(retentionMode));
                }
            }

            // The priority is captured before create, because create modifies the stored options
            // in place. A job without stored options or priority never counts as changed.
            Integer currentJobPriority = job.getJobOptions() != null ? job.getJobOptions().getJobPriority() : null;
            Integer newJobPriority = dto.getOptions().getJobPriority();
            boolean isJobPriorityChanged = currentJobPriority != null && !currentJobPriority.equals(newJobPriority);
            boolean isBackupCopyToTape = ApiConstants.JOB_TYPE.BACKUP_COPY.equals(dto.getType()) &&
                    ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE.equals(dto.getTargetStorageType());
            // When the job already has options, create changes that same instance and returns it.
            // The days mask comes from the schedules as populated above.
            JobOptions jobOptions = create(job.getJobOptions(), dto.getOptions(), isBackupCopyToTape, isNew,
                    dto.isScheduleRetention(), FullBackupSettingsDefaults.resolveEnabledDaysMask(jobSchedules));

            //The job type is taken from the DTO only for new jobs.
            Job.TYPE jobType = isNew ? DtoHelperService.convertTo(Job.TYPE.class, dto.getType()) : job.getType();

            //If selected differential tracking mode is NONE
            //force full backup mode to ACTIVE
            if ((Job.TYPE.BACKUP == jobType || Job.TYPE.FILE_LEVEL == jobType)
                    && JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE == jobOptions.getDifferentialTrackingMode()) {
                jobOptions.setFullBackupMode(JobOptions.FULL_BACKUP_MODE.ACTIVE);
            }
            /*
            A changed job priority raises an alarm.
             */
            if (isJobPriorityChanged) {
                alerter.dismissAlarmsWithName(job, JobPriorityEditedAlarm.class);
                alerter.l7info("services.job.edit.priority",
                        job.getId(), job.getName(), currentJobPriority, dto.getOptions().getJobPriority());
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobPriorityEditedAlarm(job));
            }
            job.setName(dto.getName()).setJobSchedules(jobSchedules).setJobOptions(jobOptions).setUpdated(
                    currentDatetime);
            if (isNew) {
                // A new job gets two fresh random UUIDs, its hypervisor type and job type from the
                // DTO, the time it was added, no disable reason and FI_MODE. In this method these
                // values are set only when the job is new.
                job.setUuid(UUID.randomUUID().toString()).setFiJobUuid(UUID.randomUUID().toString()).setHvType(
                        DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                        .setType(DtoHelperService.convertTo(Job.TYPE.class, dto.getType()))
                        .setAdded(currentDatetime).setDisableReason(Job.DISABLE_REASON.NONE).setFiMode(
                                Job.FI_MODE.FI_MODE);
            }
            // When switching from custom retention to schedule retention, the savepoint expiration dates
            // are recalculated
            if (!isNew && !job.getScheduleRetention() && dto.isScheduleRetention()) {
                // The stored schedule-retention flag is still unchanged at this point, because
                // setScheduleRetention runs below. Example: a stored false with a DTO true
                // recalculates the savepoint expiration dates and resets the retention policy.
                List<Long> spList = updateSavepointExpirationDateOnMigrateJobRetention.run(job);
                jobService.updateSavepointExpirationDateMetadataOnMigrateRetention(job, spList);
                jobService.resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
            }
            // Target storage type, schedule retention and priority schedule are copied from the
            // DTO on every save. The edited mark that follows asks hasEditChanges of the options
            // after create, so only differences made by this save count.
            job.setTargetStorageType(DtoHelperService.convertTo(Job.TARGET_STORAGE_TYPE.class, dto.getTargetStorageType()));
            job.setScheduleRetention(dto.isScheduleRetention());
            job.setPrioritySchedule(dto.isPrioritySchedule());
            // mark the edit only when an option actually changed
            if (!isNew && jobOptions.hasEditChanges()) {
                job.setEdited(true); // flag this as edited
            }
            job.setOriginalLocations(dto.getOriginalLocations());

        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Copies a JobOptionsDto onto the given options, or onto a new JobOptions when none is given,
     * and returns the result. A null DTO is treated as an empty one, so each enum resolved through
     * firstNonNull falls back to its listed default. It is also used for site recovery actions,
     * with the tape and schedule-retention flags false and a null days mask.
     */
    private JobOptions create(JobOptions jo,
                              JobOptionsDto joDto,
                              boolean isBackupCopyToTape,
                              boolean isNew,
                              boolean isUseNewSchRetention,
                              Integer enabledDaysMask
    ) {
        // Both fallbacks are built eagerly, but a non-null stored options object is kept and
        // changed in place.
        jo = ObjectUtils.firstNonNull(jo, new JobOptions());
        joDto = ObjectUtils.firstNonNull(joDto, new JobOptionsDto());

        jo.setNamingType(DtoHelperService.convertTo(JobOptions.NAMING_TYPE.class, joDto.getNamingType()));

        //values missing in the DTO fall back to defaults
        JobOptions.APP_AWARE_MODE appAwareValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.APP_AWARE_MODE.class, joDto.getApplicationAwareMode()),
                JobOptions.APP_AWARE_MODE.NONE);

        JobOptions.USE_INSTALLED_VM_AGENTS useInstalledVmAgents =  ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.USE_INSTALLED_VM_AGENTS.class, joDto.getUseInstalledVmAgents()),
                JobOptions.USE_INSTALLED_VM_AGENTS.DISABLED);

        JobOptions.APP_AWARE_AGENT_MODE appAwareAgentModeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.APP_AWARE_AGENT_MODE.class, joDto.getApplicationAwareAgentMode()),
                JobOptions.APP_AWARE_AGENT_MODE.DISABLED);

        JobOptions.TRANSPORTER_TYPE transporterTypeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.TRANSPORTER_TYPE.class, joDto.getTransporterType()),
                JobOptions.TRANSPORTER_TYPE.AUTO);

        JobOptions.TRANSPORTER_MODE transporterModeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.TRANSPORTER_MODE.class, joDto.getTransporterMode()),
                JobOptions.TRANSPORTER_MODE.AUTO);

        CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterModeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class, joDto.getReplacementTransporterMode()),
                CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO);

        JobOptions.DIFFERENTIAL_TRACKING_MODE diffTrackingMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_MODE.class, joDto.getDifferentialTrackingMode()),
                JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);

        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE diffTrackingFallbackMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.class, joDto.getDifferentialTrackingFallbackMode()),
                JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE);

        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR diffTrackingFallbackBehavior = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.class, joDto.getDifferentialTrackingFallbackBehavior()),
                JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE);

        JobOptions.ENCRYPTION_MODE encryptionMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.ENCRYPTION_MODE.class, joDto.getEncryptionMode()),
                JobOptions.ENCRYPTION_MODE.NONE);

        JobOptions.THIN_DISK_MODE thinDiskMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.THIN_DISK_MODE.class, joDto.getThinDiskMode()),
                JobOptions.THIN_DISK_MODE.AUTO);

        JobOptions.EBS_VOLUME_MODE ebsVolumeMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.EBS_VOLUME_MODE.class, joDto.getEbsVolumeMode()),
                JobOptions.EBS_VOLUME_MODE.AUTO);

        JobOptions.TEMPORARY_VOLUME_TYPE temporaryVolumeType = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.TEMPORARY_VOLUME_TYPE.class, joDto.getTemporaryVolumeType()),
                JobOptions.TEMPORARY_VOLUME_TYPE.MAGNETIC);

        JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.NETWORK_ACCELERATION_MODE.class, joDto.getNetworkAccelerationMode()),
                JobOptions.NETWORK_ACCELERATION_MODE.NONE);

        JobOptions.SCRIPT_EXECUTION_MODE preScriptExecutionMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_EXECUTION_MODE.class, joDto.getPreScriptExecutionMode()),
                JobOptions.SCRIPT_EXECUTION_MODE.NEVER);

        JobOptions.SCRIPT_EXECUTION_MODE postScriptExecutionMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_EXECUTION_MODE.class, joDto.getPostScriptExecutionMode()),
                JobOptions.SCRIPT_EXECUTION_MODE.NEVER);

        JobOptions.SCRIPT_BEHAVIOR preScriptBehavior = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_BEHAVIOR.class, joDto.getPreScriptBehavior()),
                JobOptions.SCRIPT_BEHAVIOR.NONE);

        JobOptions.SCRIPT_BEHAVIOR postScriptBehavior = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_BEHAVIOR.class, joDto.getPostScriptBehavior()),
                JobOptions.SCRIPT_BEHAVIOR.NONE);

        JobOptions.SCRIPT_ERROR_MODE preScriptErrorMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_ERROR_MODE.class, joDto.getPreScriptErrorMode()),
                JobOptions.SCRIPT_ERROR_MODE.NONE);

        JobOptions.SCRIPT_ERROR_MODE postScriptErrorMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_ERROR_MODE.class, joDto.getPostScriptErrorMode()),
                JobOptions.SCRIPT_ERROR_MODE.NONE);

        JobOptions.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_TIMEOUT_TYPE.class, joDto.getPreScriptTimeoutType()),
                JobOptions.SCRIPT_TIMEOUT_TYPE.MINUTE);

        JobOptions.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SCRIPT_TIMEOUT_TYPE.class, joDto.getPostScriptTimeoutType()),
                JobOptions.SCRIPT_TIMEOUT_TYPE.MINUTE);

        JobOptions.VM_VERIFICATION_TYPE vmVerificationType = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.VM_VERIFICATION_TYPE.class, joDto.getVmVerificationType()),
                JobOptions.VM_VERIFICATION_TYPE.NONE);

        JobOptions.SKIP_UNUSED_BLOCKS skipUnusedBlocks = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SKIP_UNUSED_BLOCKS.class, joDto.getSkipUnusedBlocks()),
                JobOptions.SKIP_UNUSED_BLOCKS.DISABLED);

        JobOptions.SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.SKIP_SWAP_FILES_PARTITIONS.class,
                        joDto.getSkipSwapFilesPartitions()),
                JobOptions.SKIP_SWAP_FILES_PARTITIONS.DISABLED);

        JobOptions.RUN_SETTINGS_TYPE fullBackupRunSettingsType = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.RUN_SETTINGS_TYPE.class, joDto.getFullBackupRunSettingsType()),
                JobOptions.RUN_SETTINGS_TYPE.EVERY);
        // a run settings type that needs a day of week gets a default day when none was given
        Integer fullBackupDayOfWeek = resolveFullBackupDayOfWeek(fullBackupRunSettingsType,
                joDto.getFullBackupDayOfWeek(), enabledDaysMask);

        JobOptions.FULL_BACKUP_MODE fullBackupMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.FULL_BACKUP_MODE.class, joDto.getFullBackupMode()),
                JobOptions.FULL_BACKUP_MODE.SYNTHETIC);
        // Recovery time objective type and target location type have no fallback, unlike the enums
        // above, so they can end up null.
        JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType =
                DtoHelperService.convertTo(JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE.class, joDto.getRecoveryTimeObjectiveType());
        JobOptions.TARGET_LOCATION_TYPE targetLocationType = null;
        if (joDto.getTargetLocationType() != null)
        {
            targetLocationType = DtoHelperService.convertTo(JobOptions.TARGET_LOCATION_TYPE.class, joDto.getTargetLocationType());
        }

        JobOptions.TAPE_APPENDING tapeAppending = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.TAPE_APPENDING.class, joDto.getTapeAppending()),
                JobOptions.TAPE_APPENDING.APPEND_PRE_TAPE);

        JobOptions.ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.ARCHIVED_LOG_BACKUP_MODE.class,
                                           joDto.getArchivedLogBackupMode()),
                JobOptions.ARCHIVED_LOG_BACKUP_MODE.NEVER);

        JobOptions.ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.ARCHIVED_LOG_TRUNCATION_MODE.class,
                                           joDto.getArchivedLogTruncationMode()),
                JobOptions.ARCHIVED_LOG_TRUNCATION_MODE.NEVER);

        JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.class,
                                           joDto.getBackupFromStorageSnapshotMode()),
                JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE);

        JobOptions.BACKUP_ENCRYPTION backupEncryption = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.BACKUP_ENCRYPTION.class,
                        joDto.getBackupEncryptionMode()),
                JobOptions.BACKUP_ENCRYPTION.NONE);

        // Plain values such as paths, timeouts, delays, limits and ids are copied exactly as
        // given, null included. The max tape drive count is set only for backup copy to tape and
        // is null otherwise. An existing job keeps its previous encryption mode and previous
        // password id, and only a new one takes them from the DTO.
        jo.setApplicationAwareMode(appAwareValue)
                .setApplicationAwareAgentMode(appAwareAgentModeValue)
                .setUseInstalledVmAgents(useInstalledVmAgents)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptionMode(encryptionMode)
                .setThinDiskMode(thinDiskMode)
                .setEbsVolumeMode(ebsVolumeMode)
                .setTemporaryVolumeType(temporaryVolumeType)
                .setDifferentialTrackingMode(diffTrackingMode)
                .setDifferentialTrackingFallbackMode(diffTrackingFallbackMode)
                .setDiffTrackingFallbackBehavior(diffTrackingFallbackBehavior)
                .setTransporterType(transporterTypeValue)
                .setTransporterMode(transporterModeValue)
                .setReplacementTransporterMode(replacementTransporterModeValue)
                .setPreScriptExecutionMode(preScriptExecutionMode)
                .setPostScriptExecutionMode(postScriptExecutionMode)
                .setPreScriptExecutionPath(joDto.getPreScriptExecutionPath())
                .setPreScriptTimeoutType(preScriptTimeoutType)
                .setPreScriptTimeoutInSecs(joDto.getPreScriptTimeoutInSecs())
                .setPostScriptExecutionPath(joDto.getPostScriptExecutionPath())
                .setPreScriptBehavior(preScriptBehavior)
                .setPostScriptBehavior(postScriptBehavior)
                .setPreScriptErrorMode(preScriptErrorMode)
                .setPostScriptErrorMode(postScriptErrorMode)
                .setPostScriptTimeoutType(postScriptTimeoutType)
                .setPostScriptTimeoutInSecs(joDto.getPostScriptTimeoutInSecs())
                .setVmVerificationType(vmVerificationType)
                .setVmVerificationTargetVid(joDto.getVmVerificationTargetVid())
                .setVmVerificationStorageVid(joDto.getVmVerificationStorageVid())
                .setVmVerificationStoragePath(joDto.getVmVerificationStoragePath())
                .setVmVerificationDelay(joDto.getVmVerificationDelay())
                .setVmVerificationDelayUnit(DtoHelperService.convertTo(JobOptions.VM_VERIFICATION_DELAY_UNIT.class,
                                                      joDto.getVmVerificationDelayUnit()))
                .setVmVerificationRto(joDto.getVmVerificationRto())
                .setVmVerificationLimit(joDto.getVmVerificationLimit())
                .setVmVerificationDiscard(joDto.getVmVerificationDiscard())
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setSkipSwapFilesPartitions(skipSwapFilesPartitions)
                .setFullBackupRunSettingsType(fullBackupRunSettingsType)
                .setFullBackupDayOfWeek(fullBackupDayOfWeek)
                .setFullBackupDayOfMonth(joDto.getFullBackupDayOfMonth())
                .setFullBackupEveryJobRuns(joDto.getFullBackupEveryJobRuns())
                .setFullBackupMode(fullBackupMode)
                .setRunFullOnPreFullFailed(joDto.getRunFullOnPreFullFailed())
                .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                .setRecoveryTimeObjective(joDto.getRecoveryTimeObjective())
                .setTransporterPool(transporterPoolService.load(joDto.getTransporterPoolId()))
                .setEnabledLimitedTransporterLoad(joDto.getEnabledLimitedTransporterLoad())
                .setLimitedTransporterLoad(joDto.getLimitedTransporterLoad())
                .setMaxTapeDrive(isBackupCopyToTape ? normalizeMaxTapeDrive(joDto.getMaxTapeDrive()) : null)
                .setFoldersPerConcurrentTask(joDto.getFoldersPerConcurrentTask())
                .setEnabledMultipleChannelsProcessing(joDto.getEnabledMultipleChannelsProcessing()).setChannelsPerDisk(
                joDto.getChannelsPerDisk()).setTargetLocationType(targetLocationType).setTapeAppending(tapeAppending)
                .setArchivedLogBackupMode(archivedLogBackupMode)
                .setArchivedLogTruncationMode(archivedLogTruncationMode)
                .setBackupFromStorageSnapshotMode(backupFromStorageSnapshotMode)
                .setEnabledTargetStorageMinimumFreeSpaceCheck(joDto.getEnabledTargetStorageMinimumFreeSpaceCheck())
                .setTargetStorageMinimumFreeSpace(joDto.getTargetStorageMinimumFreeSpace())
                .setTargetStorageMinimumFreeSpaceType(
                        DtoHelperService.convertTo(JobOptions.FREE_SPACE_TYPE.class,
                                                   joDto.getTargetStorageMinimumFreeSpaceType())
                )
                .setProfilingEnabled(joDto.getProfilingEnabled())
                .setJobPriority(joDto.getJobPriority())
                .setPreviousBackupEncryptionMode(isNew
                        ? DtoHelperService.convertTo(JobOptions.BACKUP_ENCRYPTION.class,
                        joDto.getPreviousBackupEncryptionMode())
                        : jo.getPreviousBackupEncryptionMode()
                ).setBackupEncryptionMode(backupEncryption)
                .setKmsKey(joDto.getKmsKey())
                .setPreviousEncryptionPasswordId(isNew ? joDto.getPreviousEncryptionPasswordId() : jo.getPreviousEncryptionPasswordId())
                .setEncryptionPasswordId(joDto.getEncryptionPasswordId());
        // Classic retention goes through applyRetentionPolicy. The schedule-retention branch reads
        // the mode, the max count and the copy-one-latest flag straight from the DTO's retention
        // policy, so that policy must be set. For cloned or edited backup copy jobs, updateJob
        // supplies a default policy before create runs.
        if (!isUseNewSchRetention) {
            applyRetentionPolicy(isNew, jo, joDto.getRetentionPolicy());
        } else {
            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode =
                    DtoHelperService.convertTo(JobOptions.SAVEPOINT_RETENTION_MODE.class,
                                               (joDto.getRetentionPolicy()).getRetentionMode()
                    );
            jo.setSavepointRetentionMode(savepointRetentionMode);
            jo.setMaxSavepointCount((joDto.getRetentionPolicy()).getMaxCount());
            jo.setCopyOneLatestOnly((joDto.getRetentionPolicy()).getCopyOneLatestOnly());
        }
        // initialize the current differential tracking mode for new jobs or when it is not set
        if (isNew || jo.getDifferentialTrackingModeCurrent() == null) {
            // Once set, the current tracking mode is left alone by later edits, even when the
            // configured mode changes.
            jo.setDifferentialTrackingModeCurrent(jo.getDifferentialTrackingMode());
        }
        JobOptions.LOG_TRUNCATION_MODE exchangeLogTruncationModeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.LOG_TRUNCATION_MODE.class, joDto.getExchangeLogTruncationMode()),
                JobOptions.LOG_TRUNCATION_MODE.NONE);

        JobOptions.LOG_TRUNCATION_MODE sqlLogTruncationModeValue = ObjectUtils.firstNonNull(
                DtoHelperService.convertTo(JobOptions.LOG_TRUNCATION_MODE.class, joDto.getSqlLogTruncationMode()),
                JobOptions.LOG_TRUNCATION_MODE.NONE);

        jo.setExchangeLogTruncationMode(exchangeLogTruncationModeValue)
                .setSqlLogTruncationMode(sqlLogTruncationModeValue);
        // Null Boolean flags count as false.
        jo.setFileIndexing(joDto.getFileIndexing() != null && joDto.getFileIndexing());
        jo.setFileSystemStructure(joDto.getFileSystemStructure() != null && joDto.getFileSystemStructure());

        jo.setRecoveryType(DtoHelperService.convertTo(JobOptions.RECOVERY_TYPE.class, joDto.getRecoveryType()))
                .setPowerVmsOn(joDto.getPowerVmsOn())
                .setGenerateMac(joDto.getGenerateMac())
                .setSendReports(joDto.getSendReports())
                .setRecipientList(joDto.getRecipientList())
                .setDriverAndToolMode(joDto.getDriverAndToolMode());
        jo.setPowerSourceVmsOff(joDto.getPowerSourceVmsOff());
        jo.setRemoveJournalDisks(joDto.getRemoveJournalDisks());

        // The transporter mapping follows the resolved transporter type, which is AUTO when the
        // DTO gives none.
        applyTransporterMapping(jo, joDto, transporterTypeValue);

        String[] excludedVid = joDto.getExcludedVid();
        List<String> excludedVidList = excludedVid == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVid);
        // Excluded VIDs whose item no longer exists are dropped, with one inventory lookup each.
        // The same filter is applied below to the re-IP rule VIDs and the network mapping VIDs.
        removeNonExistentVid(excludedVidList);
        jo.setExcludedVid(excludedVidList);

        jo.setReIpMode(joDto.getReIpMode() == null ? JobOptions.RE_IP_MODE.NEVER
                : DtoHelperService.convertTo(JobOptions.RE_IP_MODE.class, joDto.getReIpMode()));
        String[] reIpRuleVid = joDto.getReIpRuleVidList();
        List<String> reIpRuleVidList = reIpRuleVid == null ? new ArrayList<>() : CollectionUtils.arlm(reIpRuleVid);
        removeNonExistentVid(reIpRuleVidList);
        jo.setReIpRuleVidList(reIpRuleVidList);

        jo.setNetworkMappingMode(joDto.getNetworkMappingMode() == null ? JobOptions.NETWORK_MAPPING_MODE.NEVER
                : DtoHelperService.convertTo(JobOptions.NETWORK_MAPPING_MODE.class, joDto.getNetworkMappingMode()));
        String[] networkMappingVid = joDto.getNetworkMappingVidList();
        List<String> networkMappingVidList = networkMappingVid == null ? new ArrayList<>()
                : CollectionUtils.arlm(networkMappingVid);
        removeNonExistentVid(networkMappingVidList);
        jo.setNetworkMappingVidList(networkMappingVidList);

        jo.setScanServerId(joDto.getScanServerId()).setScanType(
                DtoHelperService.convertTo(JobOptions.SCAN_TYPE.class, joDto.getScanType()))
                .setScanMalwareDetection(
                DtoHelperService.convertTo(JobOptions.SCAN_MALWARE_DETECTION.class, joDto.getScanMalwareDetection()))
                .setScanTimeout(joDto.getScanTimeout());

        // An invalid or absent proxy VID leaves the proxy transporter host null.
        TransporterHost proxyTransporter = ValidationUtils.isValidVid(joDto.getProxyTransporterVid()) ? (TransporterHost) InventoryUtils.get(
                gr, joDto.getProxyTransporterVid()) : null;
        jo.setProxyTransporterHost(proxyTransporter);
        // readValue turns a null DTO flag into false, so these content flags are never stored as
        // null.
        jo.setMapNewSourceItem(readValue(joDto::getMapNewSourceItem, false));
        jo.setBackupGroupMailboxesFiles(readValue(joDto::getBackupGroupMailboxesFiles, false));
        jo.setBackupEmailMessages(readValue(joDto::getBackupEmailMessages, false));
        jo.setBackupCalendarEvents(readValue(joDto::getBackupCalendarEvents, false));
        jo.setBackupContacts(readValue(joDto::getBackupContacts, false));
        jo.setBackupOneNotes(readValue(joDto::getBackupOneNotes, false));
        jo.setBackupPublicFolders(readValue(joDto::getBackupPublicFolders, false));
        jo.setBackupInPlaceArchive(readValue(joDto::getBackupInPlaceArchive, false));
        jo.setBackupInPlaceHold(readValue(joDto::getBackupInPlaceHold, false));
        jo.setBackupLitigationHold(readValue(joDto::getBackupLitigationHold, false));

        // The per-VM limit type stays null when the DTO gives none. Its value and enable flag are
        // copied as given.
        JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType = null;
        if (joDto.getLimitDataStorageOnSourceHostPerVmType() != null)
        {
            limitDataStorageOnSourceHostPerVmType = DtoHelperService.convertTo(JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.class,
                                                  joDto.getLimitDataStorageOnSourceHostPerVmType());
        }
        jo.setLimitDataStorageOnSourceHostPerVmValue(joDto.getLimitDataStorageOnSourceHostPerVmValue())
                .setLimitDataStorageOnSourceHostPerVmType(limitDataStorageOnSourceHostPerVmType)
                .setEnableLimitDataStorageOnSourceHostPerVm(joDto.getEnableLimitDataStorageOnSourceHostPerVm());

        // A new retention object is created and saved on every call, and the options are pointed
        // at it. The object previously attached to the options is not reused.
        RealtimeReplicationJobRetention realtimeReplicationJobRetention = new RealtimeReplicationJobRetention();

        RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.class,
                joDto.getRecoveryPointObjectiveType());
        RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectTypeLimitType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.class,
                        joDto.getRecoveryPointObjectiveLimitType());

        RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE journalHistoryLimitType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.class,
                        joDto.getJournalHistoryLimitType());

        RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeLimitType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.class,
                        joDto.getJournalSizeLimitType());

        RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeAlertType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.class,
                        joDto.getJournalSizeAlertType());

        RealtimeReplicationJobRetention.JOURNAL_LIMIT_TYPE journalLimitType =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.JOURNAL_LIMIT_TYPE.class,
                        joDto.getJournalLimitType());

        RealtimeReplicationJobRetention.JOURNAL_MODE journalMode =
                DtoHelperService.convertTo(RealtimeReplicationJobRetention.JOURNAL_MODE.class,
                        joDto.getJournalMode());

        realtimeReplicationJobRetention.setRecoveryPointObjective(joDto.getRecoveryPointObjective())
                .setRecoveryPointObjectiveType(recoveryPointObjectiveType)
                .setFailJobIfRpoExceeds(joDto.getFailJobIfRpoExceeds())
                .setRecoveryPointObjectiveLimit(joDto.getRecoveryPointObjectiveLimit())
                .setRecoveryPointObjectiveLimitType(recoveryPointObjectTypeLimitType).
                setJournalLimitType(journalLimitType)
                .setJournalHistoryLimit(joDto.getJournalHistoryLimit())
                .setJournalHistoryLimitType(journalHistoryLimitType)
                .setAlertWhenJournalSizeReachedLimit(joDto.getAlertWhenJournalSizeReachedLimit())
                .setJournalSizeAlert(joDto.getJournalSizeAlert())
                .setJournalSizeAlertType(journalSizeAlertType)
                .setJournalSizeLimit(joDto.getJournalSizeLimit())
                .setJournalSizeLimitType(journalSizeLimitType)
                .setJournalMode(journalMode);

        gr.save(realtimeReplicationJobRetention);

        jo.setRealtimeReplicationJobRetention(realtimeReplicationJobRetention);

        return jo;
    }

    /**
     * Returns the supplied value, or the default value if the supplied value is null.
     * @param supplier Saved value supplier
     * @param def Default value.
     * @return The value or the default.
     * @param <T> Value type.
     */
    private <T> T readValue(Supplier<T> supplier, T def) {
        T value = supplier.get();
        if (Objects.isNull(value)) {
            value = def;
        }
        return value;
    }

    /**
     * Clamps the requested drive count to the range 1 to 100. Null, 0 or a negative number gives
     * 1, 250 gives 100, and 7 stays 7.
     */
    private static Integer normalizeMaxTapeDrive(Integer requested) {
        return requested != null && requested >= 1 ? (requested > 100 ? 100 : requested) : 1;
    }

    /**
     * Returns the requested day of week; when none is given and the run settings type needs one,
     * a default day is derived from the enabled days.
     * @param runSettingsType Resolved schedule type.
     * @param dayOfWeek Requested weekday, possibly null.
     * @param enabledDaysMask Enabled weekly-job days as bit mask.
     * @return Resolved weekday.
     */
    static Integer resolveFullBackupDayOfWeek(
            JobOptions.RUN_SETTINGS_TYPE runSettingsType,
            Integer dayOfWeek,
            Integer enabledDaysMask
    ) {
        // An explicit day always wins, even for a type that does not need one. runSettingsType
        // must be non-null, which create guarantees through its EVERY fallback.
        if (dayOfWeek == null && runSettingsType.requiresDayOfWeek()) {
            return FullBackupSettingsDefaults.resolveDefaultDayOfWeek(enabledDaysMask);
        }
        return dayOfWeek;
    }

    /**
     * Brings the job's containers, objects, site recovery actions and policy rule group in line
     * with the DTO. Stored objects are matched to DTO objects by source VID. A matched object is
     * updated, removed or forgotten according to its next-run action or exclusion. A stored object
     * with no DTO stays, with a warning, and DTO objects left over become new objects. Targets and
     * custom states to delete become post-save tasks, and execution steps of removed objects are
     * deleted here.
     */
    private void updateJobChildren(
            boolean isNew,
            Job job,
            final JobDto dto,
            boolean isCloneJob,
            boolean skipComponentMappingCheck,
            List<TaskClosure> postUpdateTaskList
    ) throws JobServiceException {
        try {
            final JobContainerDto[] incomingContainers = dto.getContainers();
            final Map<String, JobContainer> jobContainerMap = new HashMap<>(2);
            final Map<String, JobContainerDto> jobContainerDtoMap = new HashMap<>(2);
            // fromBackup is stored on the job and passed to the target population of each
            // container.
            final boolean fromBackup = isFromBackup(job, dto);
            job.setFromBackup(fromBackup);

            boolean toOriginalLocation = false;
            // Only a failback job whose DTO targets the original location sets this flag, which is
            // passed on to the integration's populateJobContainerTargets.
            if (job.getType().equals(Job.TYPE.REPLICA_FAILBACK) &&
                dto.getOptions().getTargetLocationType() == ApiConstants.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION)
            {
                toOriginalLocation = true;
            }

            if (job.getContainers() != null && !job.getContainers().isEmpty()) {
                for (JobContainer ps : job.getContainers()) {
                    jobContainerMap.put(ps.getSourceVid(), ps);
                }
            }
            if (incomingContainers != null) {
                for (JobContainerDto jcDto : incomingContainers) {
                    // Each container DTO updates the stored container with the same source VID, or
                    // creates a new one. jobContainerDtoMap records the source VIDs the DTO still
                    // names.
                    JobContainer jobContainer = createOrUpdateLogicalUnit(
                            job.getHvType(),
                            job.getType(),
                            jobContainerMap.get(jcDto.getSourceVid()),
                            jcDto,
                            fromBackup,
                            toOriginalLocation
                    );
                    jobContainerMap.put(jobContainer.getSourceVid(), jobContainer);
                    jobContainerDtoMap.put(jobContainer.getSourceVid(), jcDto);
                }
            }
            final Map<String, JobObjectDto> jobObjectDtoMap = new HashMap<>(10);
            // DTO objects are keyed by source VID. Each matched stored object removes its entry,
            // so what remains afterwards are the objects new to the job.
            for (JobObjectDto jobObjectDto : dto.getObjects()) {
                jobObjectDtoMap.put(jobObjectDto.getSourceVid(), jobObjectDto);
            }
            if (isNew) {
                // A new job starts with an empty object list, and the new objects are added to it
                // after the loop.
                job.setObjects(new ArrayList<>(dto.getObjects().length));
            }
            List<String> removedSourceVidList = new ArrayList<>();
            List<String> plannedForRemovalTargetVidList = new ArrayList<>();
            List<SourceObject> plannedForRemovalCustomStateList = new ArrayList<>();
            for (Iterator<JobObject> it = job.getObjects().iterator(); it.hasNext();) {
                JobObject jobObject = it.next();
                List<? extends SourceObject> childSourceObjects =
                        jobService.getChildrenFromParentSourceObject(jobObject);
                String sourceVid = jobObject.getSourceVid();

                JobObjectDto jobObjectDto = jobObjectDtoMap.get(sourceVid);

                if (jobObjectDto != null) {
                    SourceObjectDto.NEXT_RUN_ACTION nextRunAction = jobObjectDto.getNextRunAction();
                    // a job object with a next-run action or in the exclusion list is removed or forgotten
                    boolean removeJobObject = nextRunAction != null ||
                                              ArrayUtils.contains(dto.getOptions().getExcludedVid(), sourceVid);
                    // Example: an object listed in excludedVid with no action is removed and keeps
                    // its target. An object marked FORGET_KEEP_TARGET stays in the job, with its
                    // target link dropped.
                    if (!removeJobObject) {
                        createOrUpdateJobObject(
                                job, jobObject, jobObjectDto, jobContainerMap.get(jobObjectDto.getParentContainerSourceVid()),
                                skipComponentMappingCheck, isCloneJob
                        );
                    } else {
                        boolean hasTarget = jobObject.hasTarget();
                        Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
                        // The removal list receives a new JobObject holding just the source VID
                        // and custom state, not the stored object. The children's custom states
                        // are added as they are.
                        if (jobObject.getCustomState() != null) {
                            plannedForRemovalCustomStateList.add(
                                    new JobObject().setSourceVid(jobObject.getSourceVid()).setCustomState(jobObject.getCustomState())
                            );
                        }
                        for (SourceObject childSo : childSourceObjects) {
                            if (childSo.getCustomState() != null) {
                                plannedForRemovalCustomStateList.add(childSo);
                            }
                        }
                        // excluded objects without a next-run action are removed and keep their target
                        nextRunAction =
                                (nextRunAction == null) ? SourceObjectDto.NEXT_RUN_ACTION.DELETE_KEEP_TARGET : nextRunAction;
                        switch (nextRunAction) {
                            case DELETE_KEEP_TARGET:
                            case DELETE_REMOVE_TARGET:
                                // The parent container link is cut before the object leaves the
                                // list. The object's children join it in the list used to delete
                                // execution steps after the loop.
                                jobObject.setParentContainer(null);
                                alerter.l7info(
                                        Options.prefixedBy(job), "services.job.removing.target",
                                        sourceItem != null ? sourceItem.getName() : jobObject.getSourceVid(),
                                        nextRunAction, hasTarget
                                );
                                removedSourceVidList.add(jobObject.getSourceVid());
                                for (SourceObject childSo : childSourceObjects) {
                                    removedSourceVidList.add(childSo.getSourceVid());
                                }
                                it.remove();
                                // Only DELETE_REMOVE_TARGET queues targets for deletion: the
                                // parent's target when it has one, and the target of each child
                                // that has one.
                                if (nextRunAction == SourceObjectDto.NEXT_RUN_ACTION.DELETE_REMOVE_TARGET) {
                                    if (hasTarget) {
                                        plannedForRemovalTargetVidList.add(jobObject.getTargetVid());
                                    }
                                    for (SourceObject childSo : childSourceObjects) {
                                        if (childSo.hasTarget()) {
                                            plannedForRemovalTargetVidList.add(childSo.getTargetVid());
                                        }
                                    }
                                }
                                break;
                            case FORGET_KEEP_TARGET:
                            case FORGET_REMOVE_TARGET:
                                if (nextRunAction == SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET) {
                                    if (hasTarget) {
                                        plannedForRemovalTargetVidList.add(jobObject.getTargetVid());
                                    }
                                    for (SourceObject childSo : childSourceObjects) {
                                        if (childSo.hasTarget()) {
                                            plannedForRemovalTargetVidList.add(childSo.getTargetVid());
                                        }
                                    }
                                }
                                alerter.l7info(
                                        Options.prefixedBy(job), "services.job.forgetting.target",
                                        sourceItem != null ? sourceItem.getName() : jobObject.getSourceVid(),
                                        nextRunAction, hasTarget
                                );
                                // Forgetting clears the target and custom state first.
                                // createOrUpdateJobObject therefore sees an object without a
                                // target and does not reject a DTO that has none either.
                                jobObject.setTargetVid(null).setCustomState(null);
                                createOrUpdateJobObject(
                                        job, jobObject, jobObjectDto, jobContainerMap.get(jobObjectDto.getParentContainerSourceVid()),
                                        skipComponentMappingCheck, isCloneJob
                                );
                                break;
                            default:
                                // Actions other than the four handled above are rejected.
                                throw new FeatureNotSupportedException("unsupported nextRunAction: " + nextRunAction);
                        }
                    }
                    // The matched DTO leaves the map whatever was done with it, so it is not added
                    // again as a new object.
                    jobObjectDtoMap.remove(sourceVid);
                } else {
                    // A stored object that the DTO does not mention is kept unchanged and only
                    // logged.
                    alerter.l7warn(
                            Options.prefixedBy(job, jobObject), "services.job.no.job.object.dto"
                    );
                }
            }
            // queue cleanup of removed targets and custom states
            if (!plannedForRemovalTargetVidList.isEmpty()) {
                // Each cleanup task is created only when something was planned, and a null task
                // from the utility service is skipped.
                TaskClosure closure = jobOperationUtilityService.createRemovalTaskForJobTargets(
                        job, plannedForRemovalTargetVidList, BackupObject.REMOVE_ACTION.EDIT_JOB
                );
                if (closure != null) {
                    postUpdateTaskList.add(closure);
                }
            }
            if (!plannedForRemovalCustomStateList.isEmpty()) {
                TaskClosure closure = jobOperationUtilityService.createRemovalTaskForJobCustomStates(
                        job, plannedForRemovalCustomStateList
                );
                if (closure != null) {
                    postUpdateTaskList.add(closure);
                }
            }

            // remove Containers identified to be removed
            for (Iterator<String> iterator = jobContainerMap.keySet().iterator(); iterator.hasNext();) {
                String containerId = iterator.next();
                JobContainer jobContainer = jobContainerMap.get(containerId);
                // Containers whose source VID the DTO did not list are dropped from the map.
                if (!jobContainerDtoMap.containsKey(jobContainer.getSourceVid())) {
                    iterator.remove();
                }
            }
            if (isNew) {
                job.setContainers(new ArrayList<>(jobContainerMap.values()));
            } else {
                // An existing job's container list is emptied and refilled in place rather than
                // replaced.
                job.getContainers().clear();
                job.getContainers().addAll(jobContainerMap.values());
            }
            // add job objects for the DTOs not matched to an existing job object
            for (String sourceVid : jobObjectDtoMap.keySet()) {
                JobObjectDto jobObjectDto = jobObjectDtoMap.get(sourceVid);
                SourceObjectDto.NEXT_RUN_ACTION nextRunAction = jobObjectDto.getNextRunAction();
                // The remaining DTOs have no stored object. A removal action on them is ignored, a
                // forget action is rejected, and no action creates a new object.
                if (nextRunAction != null) {
                    if (REMOVAL_NEXT_ACTIONS.contains(nextRunAction)) {
                        continue; // nothing to remove for an object not in the job
                    }
                    throw new FeatureNotSupportedException("unknown next run action type " + nextRunAction);
                }

                JobObject jobObject = createOrUpdateJobObject(
                        job, null, jobObjectDto, jobContainerMap.get(jobObjectDto.getParentContainerSourceVid()),
                        skipComponentMappingCheck, isCloneJob
                );
                job.getObjects().add(jobObject);
            }
            // Execution steps are deleted for each removed object and for each of its children,
            // one source VID at a time.
            for (String sourceVid : removedSourceVidList) {
                jobExecutionStepService.removeByJobAndSource(job, sourceVid);
            }
            SiteRecoveryActionDto[] actionDtos = dto.getActions();
            // A null actions array leaves the stored actions untouched. Otherwise, DTOs without an
            // id create actions, a removed flag deletes the matched action and its details, and
            // the other DTOs update the action matched by id. Actions the DTO omits stay.
            if (actionDtos != null) {
                if (isNew) {
                    job.setActions(new ArrayList<SiteRecoveryAction>(dto.getActions().length));
                }
                Map<Long, SiteRecoveryAction> existingActionMap = new HashMap<>(job.getActions().size());
                for (SiteRecoveryAction action : job.getActions()) {
                    existingActionMap.put(action.getId(), action);
                }
                List<SiteRecoveryAction> actions = job.getActions();
                for (SiteRecoveryActionDto actionDto : actionDtos) {
                    // On a new job, every action DTO creates an action, whatever id it carries.
                    if (isNew || actionDto.getId() == null) {
                        SiteRecoveryAction newAction = createAction(job, actionDto);
                        actions.add(newAction);
                    } else {
                        SiteRecoveryAction existingAction = existingActionMap.get(actionDto.getId());
                        if (actionDto.isRemoved()) {
                            boolean keepPhysicalItems = actionDto.getKeepPhysicalItems();
                            removeActionDetails(existingAction, keepPhysicalItems);
                            actions.remove(existingAction);
                        } else {
                            updateAction(job, existingAction, actionDto);
                        }
                    }
                }
            }
            // A group with at least one rule is updated in place, or created when the job has
            // none. A null group or an empty rule list removes it from the job.
            PolicyRuleGroupDto policyRuleGroupDto = dto.getPolicyRuleGroup();
            if (policyRuleGroupDto != null && policyRuleGroupDto.getPolicyRules() != null
                    && policyRuleGroupDto.getPolicyRules().length > 0
            ) {
                if (job.getPolicyRuleGroup() == null) {
                    job.setPolicyRuleGroup(new PolicyRuleGroup());
                }
                DtoHelperService.updatePolicyRuleGroup(job.getPolicyRuleGroup(), policyRuleGroupDto);
            } else {
                job.setPolicyRuleGroup(null);
            }
            // This runs last, after the objects and their target storages are final.
            updateJobHasAzurePageBlobRepository(job);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Collects the target storages of the job's objects and raises the alarm naming the first page
     * blob repository that jobService finds among them. When none is found, the alarm is
     * dismissed. The flag on the job follows the same result.
     */
    private void updateJobHasAzurePageBlobRepository(Job job) {
        List<String> targetStorageVids = job.getObjects().stream()
                .map(JobObject::getTargetStorageVid)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        BackupRepository azurePageBlobRepository = jobService.getFirstAzurePageBlobRepository(targetStorageVids);
        boolean hasAzurePageBlobRepository = azurePageBlobRepository != null;
        if (hasAzurePageBlobRepository) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobHasAzurePageBlobRepositoryAlarm(
                    job,
                    azurePageBlobRepository.getName()));
        } else {
            alerter.dismissAlarmsWithName(job, JobHasAzurePageBlobRepositoryAlarm.class);
        }
        job.setHasAzurePageBlobRepository(hasAzurePageBlobRepository);
    }

    /**
     * Rebuilds the transporter selection from scratch. Custom mappings are cleared and the source
     * and target hosts nulled first, so AUTO leaves none behind. ALL sets the source, target and
     * replacement settings from the DTO, CUSTOM adds one mapping per DTO entry, and any other type
     * is rejected.
     */
    private void applyTransporterMapping(
            JobOptions jobOptions,
            JobOptionsDto joDto,
            JobOptions.TRANSPORTER_TYPE type
    ) {
        if (jobOptions.getTransporterMapping() != null) {
            jobOptions.getTransporterMapping().clear();
        }
        jobOptions
                .setSourceTransporterHost(null)
                .setTargetTransporterHost(null);
        switch (type) {
            case AUTO:
                break;
            case ALL:
                // An invalid or absent VID gives a null host without a lookup.
                TransporterHost sourceTransporterHost = ValidationUtils.isValidVid(joDto.getSourceTransporterVid()) ?
                        (TransporterHost) InventoryUtils.get(gr, joDto.getSourceTransporterVid()) :
                        null;
                TransporterHost targetTransporterHost = ValidationUtils.isValidVid(joDto.getTargetTransporterVid()) ?
                        (TransporterHost) InventoryUtils.get(gr, joDto.getTargetTransporterVid()) :
                        null;
                jobOptions
                        .setSourceReplacementTransporterMode(
                                DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class, joDto.getSourceReplacementTransporterMode())
                        )
                        .setTargetReplacementTransporterMode(
                                DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class, joDto.getTargetReplacementTransporterMode())
                        )
                        .setSourceReplacementTransporterHost(
                                (TransporterHost) InventoryUtils.get(gr, joDto.getSourceReplacementTransporterVid())
                        )
                        .setTargetReplacementTransporterHost(
                                (TransporterHost) InventoryUtils.get(gr, joDto.getTargetReplacementTransporterVid())
                        )
                        .setSourceTransporterHost(sourceTransporterHost)
                        .setTargetTransporterHost(targetTransporterHost);
                break;
            case CUSTOM:
                List<TransporterMappingDto> transporterMapping = joDto.getTransporterMapping();
                if (jobOptions.getTransporterMapping() == null) {
                    jobOptions.setTransporterMapping(new ArrayList<>(3));
                }
                if (transporterMapping != null) {
                    for (TransporterMappingDto mappingDto : transporterMapping) {
                        TransporterMapping mapping = new TransporterMapping();
                        TransporterHost transporterHost = ValidationUtils.isValidVid(mappingDto.getTransporterVid()) ?
                                (TransporterHost) InventoryUtils.get(gr, mappingDto.getTransporterVid()) :
                                null;
                        mapping.setSourceVid(mappingDto.getSourceVid());
                        // The source item of each mapping must exist. A transporter VID that is
                        // valid must also resolve to a host, while an invalid one gives a mapping
                        // without a host.
                        ValidationUtils.assertNotNull(
                                InventoryUtils.get(gr, mapping.getSourceVid()),
                                "services.job.transporter.no.such.item"
                        );
                        if (ValidationUtils.isValidVid(mappingDto.getTransporterVid())) {
                            ValidationUtils.assertNotNull(
                                    transporterHost,
                                    "services.job.no.such.transporter"
                            );
                        }
                        mapping
                                .setKind(DtoHelperService.convertTo(TransporterMapping.KIND.class, mappingDto.getKind()))
                                .setTransporterHost(transporterHost);
                        mapping
                                .setReplacementTransporterMode(DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class,
                                        mappingDto.getReplacementTransporterMode()))
                                .setReplacementTransporterHost((TransporterHost) InventoryUtils.get(gr, mappingDto.getReplacementTransporterVid()));
                        jobOptions.getTransporterMapping().add(mapping);

                    }
                }
                break;
            default:
                throw new FeatureNotSupportedException("transporter selection type not supported: " + type);
        }
    }

    /**
     * Creates or updates a job container from its DTO and sets its targets by job type. For the
     * replication, failover, failback, recovery and flash boot types, the hypervisor integration
     * fills the list. Backup and backup copy take the first DTO target as the target storage, and
     * any other type is rejected. The stored target list is cleared and refilled, and a DTO
     * without targets leaves it empty.
     */
    private JobContainer createOrUpdateLogicalUnit(
            CommonConstants.HvType hvType,
            final Job.TYPE jobType,
            @N JobContainer jobContainer,
            JobContainerDto jcDto,
            boolean fromBackup,
            boolean toOriginalLocation)
    {
        boolean isNew = jobContainer == null;
        jobContainer = (jobContainer == null) ? new JobContainer() : jobContainer;

        jobContainer.setPosition(jcDto.getPosition()).setSourceVid(jcDto.getSourceVid());
        final String[] targets = jcDto.getTargetVid();
        // previousTargetVid is the stored first target. The backup branch uses it so that only a
        // changed storage is checked.
        final String previousTargetVid =
                !isNew && jobContainer.getTargetVid() != null && !jobContainer.getTargetVid().isEmpty()
                ? jobContainer.getTargetVid().get(0)
                : null;
        // capture the stored targets before they are cleared below
        final List<String> previousTargetVids = !isNew && jobContainer.getTargetVid() != null
                ? new ArrayList<>(jobContainer.getTargetVid()) : Collections.<String>emptyList();
        // An existing list is reused. A new container, or one without a list, gets a fresh list.
        if (!isNew && jobContainer.getTargetVid() != null) {
            jobContainer.getTargetVid().clear();
        } else {
            jobContainer.setTargetVid(new ArrayList<String>(4));
        }
        jobContainer
                .setTargetInstanceType(jcDto.getTargetInstanceType())
                .setLaunchIntoEc2Classic(jcDto.getLaunchIntoEc2Classic())
                .setTargetPath(jcDto.getTargetPath());
        if (targets == null) {
            return jobContainer;
        }
        // for a tape recovery, every backup repository target that was not stored before is checked
        if (Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE == jobType) {
            // Example: a tape recovery container stored with repository R1 that now lists R1 and
            // R2 has only R2 checked. Targets that are not repository VIDs are not checked here.
            for (String targetVid : targets) {
                if (isBackupRepositoryVid(targetVid) && !previousTargetVids.contains(targetVid)) {
                    jobOperationUtilityService.assertTargetStorageSupported(hvType, jobType, targetVid);
                }
            }
        }

        switch (jobType) {
            case REPLICA_FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case RECOVERY_VMS:
            case RECOVERY_VMS_FROM_TAPE:
            case RECOVERY_BACKUPS_FROM_TAPE:
            case FLASH_BOOT:
            case REPLICATION:
            case REAL_TIME_REPLICATION:
                JobManagementIntegration integration = integrationLocatorService
                        .getIntegrations(JobManagementIntegration.class).get(hvType);
                integration.populateJobContainerTargets(jobType, jobContainer.getTargetVid(),
                        targets, fromBackup, toOriginalLocation);
                break;
            case BACKUP:
            case BACKUP_COPY:
                // Only the first target is used. Its inventory type must be a backup repository,
                // tape standalone drive, tape library or tape media pool. Example: a storage VID
                // unchanged from the stored first target passes without the support check, while a
                // different one is checked.
                String targetStorageVid = targets[0];
                if (!ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
                    && !ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
                    && !ResourceConstants.TYPE.TAPE_LIBRARY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
                    && !ResourceConstants.TYPE.TAPE_MEDIA_POOL.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
                    ) {
                    throw new FeatureNotSupportedException(Lang.get("services.job.bad.job.source.target.storage"));
                }
                if (!targetStorageVid.equals(previousTargetVid)) {
                    jobOperationUtilityService.assertTargetStorageSupported(hvType, jobType, targetStorageVid);
                }
                jobContainer.getTargetVid().add(targetStorageVid);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return jobContainer;
    }

    /**
     * Whether {@code targetVid} is a backup repository vid, i.e. starts with the backup repository
     * type name followed by {@code -}.
     */
    static boolean isBackupRepositoryVid(String targetVid) {
        return targetVid != null && targetVid.startsWith(ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName() + "-");
    }

    /**
     * Creates or updates a job object from its DTO.
     *
     * @param skipComponentMappingCheck       skips the update of the component mappings
     * @param skipComponentMappingSourceCheck skips the existence check of the component mapping sources
     *                                        and the remapping of removed sources
     * @return the created or updated job object
     * @throws Exception if validation fails
     */
    private JobObject createOrUpdateJobObject(
            Job job,
            @N JobObject jo,
            JobObjectDto joDto,
            @N JobContainer jobContainer,
            boolean skipComponentMappingCheck,
            boolean skipComponentMappingSourceCheck
    ) throws Exception {
        boolean isNew = jo == null;
        // hasTarget is taken before anything changes, so it tells whether the stored object had a
        // target when the save began.
        boolean hasTarget = jo != null && !StringUtils.isEmpty(jo.getTargetVid());
        jo = (jo == null) ? new JobObject() : jo;
        // A parent container VID must be valid when given, and must then match a container of this
        // save; when it does not, jobContainer is null and the assertion fails.
        ValidationUtils.assertNullOrValidVid(joDto.getParentContainerSourceVid(), "services.job.invalid.id", "parentContainerSourceVid");
        if (joDto.getParentContainerSourceVid() != null) {
            ValidationUtils.assertNotNull(jobContainer, "services.job.no.such.parent");
        }
        jo.setParentContainer(jobContainer);
        ValidationUtils.assertNotNull(joDto.getPosition(), "common.error.empty.value", "position");
        jo.setPosition(joDto.getPosition());
        if (isNew) {
            jo.setFlags(0L);
            // A new object's source must exist and is set only here. An existing object keeps its
            // source VID.
            CustomValidationUtils.assertExists(gr, joDto.getSourceVid(), "common.error.no.parameter", joDto.getSourceVid(), "sourceVid");
            jo.setSourceVid(joDto.getSourceVid());
        } else if (job.isRecoveryTapeBackupToRepository()) {
            // For a job that recovers tape backups to a repository, a target backup in a
            // repository other than the DTO's target storage is unlinked. The DTO's target is
            // cleared as well, so the target handling below sees no target.
            BackupObject currentTargetBo = joDto.getTargetVid() != null ?
                    (BackupObject) InventoryUtils.get(gr, joDto.getTargetVid()) :
                    null;
            if (currentTargetBo != null) {
                BackupRepository currentBr = gr.reattach(currentTargetBo.getRepository());
                BackupRepository currentTargetBr = (BackupRepository) InventoryUtils.get(gr, joDto.getTargetStorageVid());
                if (!currentBr.equals(currentTargetBr)) {
                    jo.setTargetVid(null);
                    joDto.setTargetVid(null);
                    jo.setCustomState(null);
                }
            }
        }
         // getExisting resolves the source, and the object's name is taken from this item on every
         // save.
         Identifiable sourceItem = InventoryUtils.getExisting(gr, jo.getSourceVid());
        // The object bears the name of its source item (a VM, or the backup of one).
        jo.setName(sourceItem.getName());
        // A null DTO savepoint clears the pin. An unchanged VID whose savepoint is gone is kept
        // with a warning, and any other VID must exist. Example: the stored object and the DTO
        // both name S1 and S1 was purged, so the pin stays S1.
        if (joDto.getSavepointVid() == null) {
            jo.setSavepointVid(null);
        } else if (!isNew && isUnchangedPurgedSavepoint(jo, joDto.getSavepointVid())) {
            // an unchanged savepoint that no longer exists is kept as configured
            alerter.l7warn("services.job.savepoint.purged.kept", jo.getSourceVid(), joDto.getSavepointVid());
            jo.setSavepointVid(joDto.getSavepointVid());
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getSavepointVid(), "common.error.no.parameter", joDto.getSavepointVid(), "savepointVid");
            jo.setSavepointVid(joDto.getSavepointVid());
        }
        if (sourceItem instanceof BackupObject) {
            // The readiness check gets the savepoint as just resolved, so a purged pin is passed
            // as null.
            backupService.assertSourceReady(
                    (BackupObject) sourceItem,
                    // the readiness check uses the pinned savepoint of the job object
                    resolvePinnedSavepoint(jo.getSavepointVid()));
        }
        jo.setExcludedItems(joDto.getExcludedItems());
        // The credential VIDs below all follow the same rule: null clears the field, and any other
        // value must exist in the inventory.
        if (joDto.getCredentialVid() == null) {
            jo.setCredentialVid(null);
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getCredentialVid(), "common.error.no.parameter", joDto.getCredentialVid(), "credentialVid");
            jo.setCredentialVid(joDto.getCredentialVid());
        }
        if (joDto.getExchangeLogTruncationCredentialVid() == null) {
            jo.setExchangeLogTruncationCredentialVid(null);
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getExchangeLogTruncationCredentialVid(), "common.error.no.parameter", joDto.getExchangeLogTruncationCredentialVid(), "exchangeLogTruncationCredentialVid");
            jo.setExchangeLogTruncationCredentialVid(joDto.getExchangeLogTruncationCredentialVid());
        }
        if (joDto.getSqlLogTruncationCredentialVid() == null) {
            jo.setSqlLogTruncationCredentialVid(null);
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getSqlLogTruncationCredentialVid(), "common.error.no.parameter", joDto.getSqlLogTruncationCredentialVid(), "sqlLogTruncationCredentialVid");
            jo.setSqlLogTruncationCredentialVid(joDto.getSqlLogTruncationCredentialVid());
        }

        if (joDto.getFileIndexingCredentialVid() == null) {
            jo.setFileIndexingCredentialVid(null);
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getFileIndexingCredentialVid(), "common.error.no.parameter", joDto.getFileIndexingCredentialVid(), "fileIndexingCredentialVid");
            jo.setFileIndexingCredentialVid(joDto.getFileIndexingCredentialVid());
        }

        jo.setFileIndexingEnabled(joDto.getFileIndexingEnabled() != null && joDto.getFileIndexingEnabled());

        if (joDto.getFileSystemStructureCredentialVid() == null) {
            jo.setFileSystemStructureCredentialVid(null);
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getFileSystemStructureCredentialVid(), "common.error.no.parameter", joDto.getFileSystemStructureCredentialVid(), "fileSystemStructureCredentialVid");
            jo.setFileSystemStructureCredentialVid(joDto.getFileSystemStructureCredentialVid());
        }

        jo.setFileSystemStructureEnabled(joDto.getFileSystemStructureEnabled() != null && joDto.getFileSystemStructureEnabled());

        jo.setVmAgentStatus(DtoHelperService.convertTo(JobObject.VM_AGENT_STATUS.class, joDto.getVmAgentStatus()));
        // Only VM sources look up a transporter host. When no host is found, any stored
        // transporter host VID is left as it was.
        if (InventoryTypeService.isVm(joDto.getSourceVid())) {
            TransporterHost th = transporterService.getByVmVid(joDto.getSourceVid());
            if (th != null) {
                jo.setTransporterHostVid(InventoryTypeService.toVid(th));
            }
        }
        // Null flags count as false.
        jo.setAppAwareEnabled(joDto.getAppAwareEnabled() != null && joDto.getAppAwareEnabled());
        jo.setExchangeLogTruncationEnabled(joDto.getExchangeLogTruncationEnabled() != null && joDto.getExchangeLogTruncationEnabled());
        jo.setSqlLogTruncationEnabled(joDto.getSqlLogTruncationEnabled() != null && joDto.getSqlLogTruncationEnabled());
        jo.setReipEnabled(joDto.getReipEnabled() != null && joDto.getReipEnabled());
        jo.setReipCredentialVid(joDto.getReipCredentialVid());
        jo.setTargetInstanceType(joDto.getTargetInstanceType())
          .setTargetVpcVid(joDto.getTargetVpcVid())
          .setTargetKeyPairVid(joDto.getTargetKeyPairVid())
          .setLaunchIntoEc2Classic(joDto.getLaunchIntoEc2Classic());
        jo.setNumberOfCpus(joDto.getNumberOfCpus())
            .setNumberOfCores(joDto.getNumberOfCores())
            .setMemorySize(joDto.getMemorySize());
        jo.setTargetVappVid(joDto.getTargetVappVid());
        // the selected realtime recovery point is taken from the DTO; null when none is selected
        jo.setSelectedRealtimeRecoveryPoint(create(joDto.getSelectedRealtimeRecoveryPoint()));
        // set targetVid of Job Object
        boolean seedingWasApplied = false;
        // A null DTO target is accepted only when the object has no target. A new or changed
        // target must exist and becomes the object's target, unless jobs that use it as a target
        // block it. The failover of a VM onto itself skips that blocking-job check.
        if (joDto.getTargetVid() == null) {
            // an established target cannot be cleared
            if (jo.getTargetVid() != null) {
                throw new FeatureNotSupportedException("the target is not empty");
            }
        } else {
            CustomValidationUtils.assertExists(gr, joDto.getTargetVid(), "common.error.no.parameter", joDto.getTargetVid(), "targetVid");
            if ((jo.getTargetVid() == null) || (!jo.getTargetVid().equals(joDto.getTargetVid()))) {
                Identifiable candidateTarget = InventoryUtils.getExisting(gr, joDto.getTargetVid());
                if (joDto.getSourceVid().equals(joDto.getTargetVid())
                        && (Job.TYPE.REPLICA_FAILOVER.equals(job.getType()) || Job.TYPE.REAL_TIME_REPLICA_FAILOVER.equals(job.getType()))
                        && InventoryTypeService.isVm(joDto.getSourceVid())) { // failover of a VM onto itself
                    jo.setTargetVid(joDto.getTargetVid());
                    seedingWasApplied = true;
                } else {
                    // Jobs that use the candidate as a target block seeding, and their names go
                    // into the exception message.
                    GetDependentJobsResponse response =
                            jobService.getDependentJobs(GetDependentJobsRequest.create(candidateTarget, Job.FILTER_TYPE.TARGETS));
                    List<Job> blockingJobs = response.getBlockingJobs();
                    if (!blockingJobs.isEmpty()) {
                        String message =
                                Lang.get("services.job.seeding.vm.has.jobs", candidateTarget.getName(),
                                        sourceItem.getName(), CommonUtils.toString(CommonUtils.extractNames(blockingJobs))
                                );
                        throw new Exception(message);
                    } else {
                        // Seeding drops the object's custom state and logs the source and target
                        // names.
                        jo.setTargetVid(joDto.getTargetVid()).setCustomState(null);
                        seedingWasApplied = true;
                        alerter.l7info(Options.prefixedBy(job), "services.job.seeding.set", sourceItem.getName(),
                                candidateTarget.getName());
                    }
                }
            }
        }
        // The target name is recomputed on every save from the job type, the naming type, the
        // source name and the DTO's target name.
        final String targetName =
                jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(),
                        sourceItem.getName(), joDto.getTargetName());
        jo.setTargetName(targetName);
        // After seeding, the current name is the seeded item's name, or the configured name when
        // that item cannot be found. A stored object that already had a target keeps its current
        // name.
        if (seedingWasApplied) {
            Identifiable currentTarget = InventoryUtils.get(gr, jo.getTargetVid());
            jo.setTargetCurrentName(currentTarget == null ? jo.getTargetName() : currentTarget.getName());
        } else if (isNew || !hasTarget) {
            // without an established target the current name follows the configured one
            jo.setTargetCurrentName(jo.getTargetName());
        }
        // LU and folder VIDs are only checked for existence here. They are stored below either
        // way.
        if (joDto.getTargetLuVid() != null) {
            CustomValidationUtils.assertExists(gr, joDto.getTargetLuVid(), "common.error.no.parameter", joDto.getTargetLuVid(), "targetLuVid");
        }
        if (joDto.getTargetStorageVid() != null) {
            CustomValidationUtils.assertExists(gr, joDto.getTargetStorageVid(), "common.error.no.parameter", joDto.getTargetStorageVid(), "targetStorageVid");
            // check the target storage of new objects and of changed target storages
            boolean establishesTarget = isNew
                || !joDto.getTargetStorageVid().equals(jo.getTargetStorageVid())
                // in FI mode an object without a target is checked even if the storage is unchanged
                || (job.isFiMode() && jo.getTargetVid() == null);
            if (establishesTarget) {
                jobOperationUtilityService.assertTargetStorageSupported(job, sourceItem, joDto.getTargetStorageVid());
            }
        }
        if (joDto.getTargetVmFolderVid() != null) {
            CustomValidationUtils.assertExists(gr, joDto.getTargetVmFolderVid(), "common.error.no.parameter", joDto.getTargetVmFolderVid(), "targetVmFolderVid");
        }
        // A null password id in the DTO keeps the stored one.
        if (joDto.getEncryptionPasswordId() != null) {
            jo.setEncryptionPasswordId(joDto.getEncryptionPasswordId());
        }
        jo.setDriverAndToolCredentialVid(joDto.getDriverAndToolCredentialVid());
        jo.setDriverAndToolEnabled(joDto.getDriverAndToolEnabled());
        jo.setTargetLuVid(joDto.getTargetLuVid()).setTargetStorageVid(joDto.getTargetStorageVid())
                .setTargetVmFolderVid(joDto.getTargetVmFolderVid()).setTargetStoragePath(joDto.getTargetStoragePath())
                .setTargetPoolVid(joDto.getTargetPoolVid());
        jo.setTargetGroupVid(joDto.getTargetGroupVid());

        // the current target settings follow the configured ones unless a target is established
        if (isNew || seedingWasApplied || !hasTarget) {
            jo.setTargetLuCurrentVid(jo.getTargetLuVid())
                    .setTargetStorageCurrentVid(jo.getTargetStorageVid())
                    .setTargetVmFolderCurrentVid(joDto.getTargetVmFolderVid())
                    .setTargetStorageCurrentPath(jo.getTargetStoragePath())
                    .setTargetPoolCurrentVid(jo.getTargetPoolVid());
        }
        // New objects start with an empty mapping list.
        if (isNew) {
            jo.setComponentMappings(new ArrayList<>(5));
        }
        if ((joDto.getMappings() != null) && (joDto.getMappings().length != 0)) {
            // With skipComponentMappingCheck set, the stored mappings are kept as they are, even
            // when the DTO lists mappings.
            if (!skipComponentMappingCheck) {
                JobManagementIntegration integration = integrationLocatorService
                        .getIntegrations(JobManagementIntegration.class).get(job.getHvType());
                JobManagementIntegration.IDENTIFIER_TYPE mType = integration.getComponentMappingIdentifierType(job.getType());

                Map<String, ComponentMapping> componentMappingMap;
                // The integration decides whether mappings are matched by identifier or by source
                // VID, and the stored map is chosen to match that decision.
                if (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER) {
                    componentMappingMap = jo.getComponentIdentifierToMapping();
                } else {
                    componentMappingMap = jo.getComponentVidToMapping();
                }
                Set<String> componentDtoSet = new HashSet<>(joDto.getMappings().length);

                // Remapping of removed sources applies only to mappings matched by VID, only when
                // the mapping source check is not skipped, and not to VCLOUD_VAPP backups.
                boolean shouldUpdateRemovedMappings = !skipComponentMappingSourceCheck
                        && mType == JobManagementIntegration.IDENTIFIER_TYPE.VID
                        && !isVcloudVapp(sourceItem);
                Object[] mappingsToUse = shouldUpdateRemovedMappings
                        ? updateRemovedComponentMappings(job, jo, joDto.getMappings(), componentMappingMap)
                        : joDto.getMappings();

                for (ComponentMappingDto cmDto : (ComponentMappingDto[]) mappingsToUse) {
                    JobObjectComponentMapping cm;
                    if (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER) {
                        cm = (JobObjectComponentMapping) componentMappingMap.get(cmDto.getSourceIdentifier());
                    } else {
                        cm = (JobObjectComponentMapping) componentMappingMap.get(cmDto.getSourceVid());
                    }
                    ComponentMapping.MAPPING_TYPE mappingType =
                            DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, cmDto.getType());

                    ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType = DtoHelperService.convertTo(
                            ComponentMapping.DISK_CONTROLLER_TYPE.class, cmDto.getDiskControllerType()
                    );

                    NetworkMapping.VLAN_MODE vlanMode =
                            DtoHelperService.convertTo(NetworkMapping.VLAN_MODE.class, cmDto.getVlanMode());
                    // The VLAN id is kept only in SET mode; in any other mode it is null, whatever
                    // the DTO says.
                    final Integer vlanId =
                            vlanMode == NetworkMapping.VLAN_MODE.SET ? cmDto.getVlanId() : null;
                    NetworkMapping.assertValidVlan(vlanMode, vlanId);

                    if  (!skipComponentMappingSourceCheck && mType == JobManagementIntegration.IDENTIFIER_TYPE.VID) {
                        // source item is mandatory
                        CustomValidationUtils.assertExists(gr, cmDto.getSourceVid(), "common.error.no.parameter", cmDto.getSourceVid(), "sourceVid");
                    }
                    //Mark this disk as skipped if RTR operations are not supported
                    if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION &&
                            InventoryTypeService.isVirtualDisk(cmDto.getSourceVid()))
                    {
                        VirtualDisk virtualDisk = (VirtualDisk) InventoryUtils.get(gr, cmDto.getSourceVid());

                        if (!virtualDisk.isRtrSupported())
                        {
                            mappingType = ComponentMapping.MAPPING_TYPE.SKIP;
                        }
                    }
                    // target item may be null
                    if (cmDto.getTargetVid() != null) {
                        // A target that is not a valid VID is accepted only for a virtual NIC
                        // source whose value NetworkUtils treats as a special target.
                        if (ValidationUtils.isValidVid(cmDto.getTargetVid())) {
                            CustomValidationUtils.assertExists(gr, cmDto.getTargetVid(), "common.error.no.parameter", cmDto.getTargetVid(), "targetVid");
                        } else {
                            // only virtual NICs may use special non-VID network targets
                            if (!InventoryTypeService.isVirtualNic(cmDto.getSourceVid()) || !NetworkUtils.isSpecialTarget(cmDto.getTargetVid())) {
                                throw new FeatureNotSupportedException("Unsupported target VID: " + cmDto.getTargetVid());
                            }
                        }
                    }
                    // A new mapping sets its configured and current fields to the same values.
                    if (cm == null) {
                        // create a new component mapping
                        cm = new JobObjectComponentMapping();
                        cm.setSourceVid(cmDto.getSourceVid()).setTargetVid(cmDto.getTargetVid())
                                .setTargetCurrentVid(cmDto.getTargetVid()).setTarget(cmDto.getTarget())
                                .setTargetCurrent(cmDto.getTarget()).setType(mappingType).setTypeCurrent(mappingType)
                                .setDiskControllerType(diskControllerType)
                                .setAvailabilityZoneVid(cmDto.getAvailabilityZoneVid())
                                .setAvailabilityZoneCurrentVid(cmDto.getAvailabilityZoneVid())
                                .setSecurityGroupVids(cmDto.getSecurityGroupVids())
                                .setSecurityGroupCurrentVids(cmDto.getSecurityGroupVids())
                                .setPrimaryIp(cmDto.getPrimaryIp()).setPrimaryIpCurrent(cmDto.getPrimaryIp())
                                .setVlanMode(vlanMode).setVlanModeCurrent(vlanMode)
                                .setVlanId(vlanId).setVlanIdCurrent(vlanId);
                        jo.getComponentMappings().add(cm);
                    } else {
                        cm.setTargetVid(cmDto.getTargetVid())
                                .setDiskControllerType(diskControllerType)
                                .setTarget(cmDto.getTarget())
                                .setType(mappingType)
                                .setAvailabilityZoneVid(cmDto.getAvailabilityZoneVid())
                                .setSecurityGroupVids(cmDto.getSecurityGroupVids())
                                .setPrimaryIp(cmDto.getPrimaryIp())
                                .setVlanMode(vlanMode)
                                .setVlanId(vlanId);
                        // An existing mapping updates its current fields only when the object was
                        // seeded or had no target. With an established target, the current values
                        // stay as they were.
                        if (seedingWasApplied
                            || (!hasTarget)
                            )
                        {
                            cm.setTargetCurrentVid(cmDto.getTargetVid())
                                    .setTypeCurrent(mappingType)
                                    .setAvailabilityZoneCurrentVid(cmDto.getAvailabilityZoneVid())
                                    .setSecurityGroupCurrentVids(cmDto.getSecurityGroupVids())
                                    .setPrimaryIpCurrent(cmDto.getPrimaryIp())
                                    .setVlanModeCurrent(vlanMode)
                                    .setVlanIdCurrent(vlanId);
                        }
                    }
                    // Mappings matched by identifier are always NORMAL, and both the identifier
                    // and the source VID are recorded as present.
                    if (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER) {
                        cm.setSourceIdentifier(cmDto.getSourceIdentifier());
                        cm.setType(ComponentMapping.MAPPING_TYPE.NORMAL);
                        cm.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                        componentDtoSet.add(cm.getSourceIdentifier());
                    }
                    cm.setSourceComponent(InventoryUtils.get(gr, cmDto.getSourceVid()));
                    if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
                        // mappings of virtual NICs always have a null target network
                        cm.setTargetNetworkVid(null);
                    }
                    // After the loop, a stored mapping is kept only when its source VID was
                    // recorded, and for identifier matching also its identifier.
                    componentDtoSet.add(cm.getSourceVid());
                }
                // remove component mappings that were not in DTO
                jo.getComponentMappings().removeIf(cm -> !componentDtoSet.contains(cm.getSourceVid())
                        || (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER && !componentDtoSet
                        .contains(cm.getSourceIdentifier())));
            }
        } else {
            // An empty or null mapping array clears all mappings, whether or not
            // skipComponentMappingCheck is set.
            jo.getComponentMappings().clear();
        }

        // Post-processing runs once the mappings are final. A backup job loses its mapping
        // targets, and the replication, recovery, failover and failback types let the integration
        // adjust the target storages.
        postprocessBackupJob(job, jo);
        postprocessJobObjectTargetStorages(job, jo);

        // an existing job object with actual changes marks the job as edited
        if (!isNew && jo.hasEditChanges()) {
            job.setEdited(true); // flag this as edited
        }
        return jo;
    }

    /**
     * Hands each saved job object to the integration for the job's hypervisor type. saveJob calls
     * this after the first save of the job.
     */
    private void createOrUpdateChildJobObject(
            final Job job,
            JobObject jo,
            JobDto dto
    ) {
        JobManagementIntegration integration = integrationLocatorService
                .getIntegrations(JobManagementIntegration.class).get(job.getHvType());
        integration.createOrUpdateChildJobObject(job, jo, dto);
    }

    /**
     * True when the DTO repeats the stored savepoint VID and the inventory no longer finds it.
     * Example: stored S1, DTO S1 and S1 gone gives true, while DTO S2 gives false.
     */
    private boolean isUnchangedPurgedSavepoint(final JobObject jo, final String savepointVid) {
        return savepointVid.equals(jo.getSavepointVid()) && InventoryUtils.get(gr, savepointVid) == null;
    }

    /**
     * For a job object pinned to a savepoint, remaps DTO mappings whose source disk or NIC has
     * left the inventory onto the component the pinned savepoint records for the same identifier.
     * A mapping is dropped with a warning when no replacement is found or the replacement is
     * already mapped. Otherwise the stored mapping is rekeyed and the DTO's source VID rewritten.
     * Example: disk D1 is gone, its identifier X resolves to D2 and D2 is unmapped, so D1's
     * mapping continues as D2's.
     */
    private ComponentMappingDto[] updateRemovedComponentMappings(
            final Job job,
            final JobObject jo,
            final ComponentMappingDto[] mappingDtos,
            final Map<String, ComponentMapping> storedMappings
    ) {
        if (jo.getSavepointVid() == null) {
            return mappingDtos;
        }

        final SavepointComponentVids pinnedComponentVids =
                SavepointComponentVids.of(resolvePinnedSavepoint(jo.getSavepointVid()));

        // mappedVids starts with all DTO source VIDs and grows with each replacement, so two
        // removed sources cannot land on the same component.
        final Set<String> mappedVids = Arrays.stream(mappingDtos)
                .map(ComponentMappingDto::getSourceVid)
                .collect(Collectors.toCollection(HashSet::new));
        final List<ComponentMappingDto> mappingsToApply = new ArrayList<>(mappingDtos.length);
        for (ComponentMappingDto mappingDto : mappingDtos) {
            String sourceVid = mappingDto.getSourceVid();
            ComponentMapping storedMapping = storedMappings.get(sourceVid);
            // DTO entries with no stored mapping, or whose source still exists or is not a disk or
            // NIC, pass through unchanged.
            if (storedMapping == null || !isRemovedSourceComponent(sourceVid)) {
                mappingsToApply.add(mappingDto);
                continue;
            }

            // The stored identifier takes precedence over the DTO's, and blank values fall through
            // to the next one.
            String identifier = StringUtils.firstNonBlank(storedMapping.getSourceIdentifier(), mappingDto.getSourceIdentifier());
            String replacementVid = identifier != null
                    ? pinnedComponentVids.find(sourceVid, identifier)
                    : null;
            if (replacementVid == null || mappedVids.contains(replacementVid)) {
                alerter.l7warn(
                        Options.prefixedBy(job, jo),
                        "services.job.mapping.source.removed.dropped",
                        sourceVid, jo.getSavepointVid()
                );
                continue;
            }

            alerter.l7info(
                    Options.prefixedBy(job, jo),
                    "services.job.mapping.source.removed.remapped",
                    sourceVid, replacementVid
            );
            mappedVids.add(replacementVid);
            // The stored map is rekeyed only when nothing is stored under the replacement yet. The
            // DTO is rewritten in either case, so the caller's lookup by source VID uses the
            // replacement.
            if (!storedMappings.containsKey(replacementVid)) {
                storedMapping.setSourceVid(replacementVid);
                storedMappings.put(replacementVid, storedMappings.remove(sourceVid));
            }
            mappingsToApply.add(mappingDto.setSourceVid(replacementVid));
        }
        return mappingsToApply.toArray(ComponentMappingDto[]::new);
    }

    /**
     * Only virtual disks and virtual NICs count, and only when their VID no longer resolves.
     */
    private boolean isRemovedSourceComponent(final String sourceVid) {
        return (InventoryTypeService.isVirtualDisk(sourceVid) || InventoryTypeService.isVirtualNic(sourceVid))
                && InventoryUtils.get(gr, sourceVid) == null;
    }

    /**
     * True only for a BackupObject whose source type is VCLOUD_VAPP.
     */
    private static boolean isVcloudVapp(final Identifiable sourceItem) {
        return sourceItem instanceof BackupObject backupObject
                && backupObject.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
    }

    /**
     * Five job types take part: REPLICATION, RECOVERY_VMS, REPLICA_FAILOVER, REPLICA_FAILBACK and
     * REAL_TIME_REPLICATION. Other types keep the target storages as set from the DTO.
     */
    private void postprocessJobObjectTargetStorages(Job job, JobObject jo) {
        if (job.getType().equals(Job.TYPE.REPLICATION) ||
            job.getType().equals(Job.TYPE.RECOVERY_VMS) ||
            job.getType().equals(Job.TYPE.REPLICA_FAILOVER) ||
            job.getType().equals(Job.TYPE.REPLICA_FAILBACK) ||
            job.getType().equals(Job.TYPE.REAL_TIME_REPLICATION)) {
            JobManagementIntegration integration = integrationLocatorService
                    .getIntegrations(JobManagementIntegration.class).get(job.getHvType());
            integration.updateJobObjectTargetStorages(job.getType(), jo);
        }
    }

    /**
     * Backup jobs keep no component mapping targets: they are cleared, and a log entry is written
     * when one was set.
     * @param job The backup job.
     * @param jo The VM that is backed up
     */
    private void postprocessBackupJob(Job job, JobObject jo) {
        if (job.getType().equals(Job.TYPE.BACKUP)) {
            if (jo.getComponentMappings() != null) {
                for (ComponentMapping componentMapping : jo.getComponentMappings()) {
                    if (componentMapping.getTargetVid() != null || componentMapping.getTargetCurrentVid() != null) {
                        alerter.l7info(
                                Options.prefixedBy(job, jo), "services.job.edit.backup.save.problem",
                                componentMapping.getSourceVid(), componentMapping.getTargetVid()
                        );
                    }
                    // The targets of every mapping are cleared, and the log entry is written only
                    // for mappings that had one.
                    componentMapping.setTargetVid(null).setTargetCurrentVid(null);
                }
            }
        }
    }

    /**
     * Updates a stored site recovery action from its DTO: its flags, modes and position, its
     * options through create with classic retention, then its containers and objects, and finally
     * the hypervisor-specific details.
     */
    private void updateAction(Job job, SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) throws Exception {
        // isNew comes from the action DTO's id. In create it decides whether the previous
        // encryption settings are taken from the DTO.
        boolean isNew = !ValidationUtils.isValidId(actionDto.getId());

        existingAction.setEnabled(actionDto.getEnabled())
                      .setActionMode(DtoHelperService.convertTo(
                              SiteRecoveryAction.ACTION_MODE.class, actionDto.getActionMode()))
                      .setWaitingBehavior(DtoHelperService.convertTo(
                              SiteRecoveryAction.WAITING_BEHAVIOR.class, actionDto.getWaitingBehavior()))
                      .setErrorHandlingMode(DtoHelperService.convertTo(
                              SiteRecoveryAction.ERROR_HANDLING_MODE.class, actionDto.getErrorHandlingMode()))
                      .setPosition(actionDto.getPosition());

        JobOptions options = this.create(existingAction.getOptions(), actionDto.getOptions(), false, isNew, false, null);
        existingAction.setOptions(options);
        updateActionItems(job, existingAction, actionDto);

        JobManagementIntegration integration = integrationLocatorService
                .getIntegrations(JobManagementIntegration.class).get(existingAction.getHvType());

        // Any hypervisor-specific settings
        integration.updateSiteRecoveryActionDetails(existingAction, actionDto);
    }

    /**
     * Builds a new action of the DTO's type with empty container and object lists, fills them
     * through updateActionItems, then lets the integration add its details. The caller appends the
     * action to the job's actions.
     */
    private SiteRecoveryAction createAction(Job job, SiteRecoveryActionDto actionDto) throws Exception {
        boolean isNew = !ValidationUtils.isValidId(actionDto.getId());

        SiteRecoveryAction action = new SiteRecoveryAction()
                .setUuid(actionDto.getUuid())
                .setType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionDto.getType()))
                .setEnabled(actionDto.getEnabled())
                .setActionMode(DtoHelperService.convertTo(
                        SiteRecoveryAction.ACTION_MODE.class, actionDto.getActionMode()))
                .setWaitingBehavior(DtoHelperService.convertTo(
                        SiteRecoveryAction.WAITING_BEHAVIOR.class, actionDto.getWaitingBehavior()))
                .setErrorHandlingMode(DtoHelperService.convertTo(
                        SiteRecoveryAction.ERROR_HANDLING_MODE.class, actionDto.getErrorHandlingMode()))
                .setPosition(actionDto.getPosition());

        JobOptions options = this.create(action.getOptions(), actionDto.getOptions(), false, isNew, false, null);
        action.setOptions(options);
        updateActionItems(job, action.setContainers(new ArrayList<>()).setObjects(new ArrayList<>()), actionDto);

        JobManagementIntegration integration = integrationLocatorService
                .getIntegrations(JobManagementIntegration.class).get(action.getHvType());

        // Any hypervisor-specific settings
        integration.createSiteRecoveryActionDetails(action, actionDto);

        return action;
    }

    /**
     * The containers and objects of the action follow its DTO as those of the job do: one matched by its source VID is updated in
     * place, so an object keeps its target; one that the DTO leaves out is dropped, and the action's cascade removes it. The lists
     * are refilled only at the end, so that no flush in between takes a kept item for an orphan. A container is saved as one of a
     * failback job (REPLICA_FAILBACK) for a failback action and of a failover job (REPLICA_FAILOVER) for any other; one whose DTO
     * gives no targets keeps none, and the targets that a DTO gives go to the hypervisor's populateJobContainerTargets: Proxmox and
     * Hyper-V keep none for a failover container and check and keep those of a failback container (four on Proxmox, three on
     * Hyper-V); VMware refuses both types, and AWS every type but replication, so their action containers are saved only without
     * targets.
     */
    private void updateActionItems(Job job, SiteRecoveryAction action, SiteRecoveryActionDto actionDto) throws Exception {
        Map<String, JobContainer> containers = new HashMap<>();
        Map<String, JobObject> storedObjects = new HashMap<>();
        action.getContainers().forEach(jc -> containers.put(jc.getSourceVid(), jc));
        action.getObjects().forEach(jo -> storedObjects.put(jo.getSourceVid(), jo));
        List<JobContainer> keptContainers = new ArrayList<>();
        for (JobContainerDto jcDto : ArrayUtils.nullToEmpty(actionDto.getContainers(), JobContainerDto[].class)) {
            // The container job type is chosen per container from the action's kind.
            Job.TYPE jobType = SiteRecoveryActionUtils.isFailbackAction(action) ? Job.TYPE.REPLICA_FAILBACK : Job.TYPE.REPLICA_FAILOVER;
            keptContainers.add(createOrUpdateLogicalUnit(action.getHvType(), jobType, containers.get(jcDto.getSourceVid()), jcDto, false, false));
        }
        containers.clear();
        // The map now holds only the kept containers. An object DTO that names a dropped container
        // therefore gets null, and createOrUpdateJobObject rejects it.
        keptContainers.forEach(jc -> containers.put(jc.getSourceVid(), jc));
        List<JobObject> keptObjects = new ArrayList<>();
        for (JobObjectDto joDto : ArrayUtils.nullToEmpty(actionDto.getObjects(), JobObjectDto[].class)) {
            // Objects are handled with both skip flags false, so their component mappings are
            // updated, and for VID matching their sources are checked.
            keptObjects.add(createOrUpdateJobObject(job, storedObjects.get(joDto.getSourceVid()), joDto,
                    containers.get(joDto.getParentContainerSourceVid()), false, false));
        }
        action.getContainers().clear();
        action.getContainers().addAll(keptContainers);
        action.getObjects().clear();
        action.getObjects().addAll(keptObjects);
    }

    /**
     * Writes verbose details about the supplied job to the log.
     *
     * @param job        The job by which to write.
     * @param beforeSave If {@code true}, write as though the log is occurring before the save.
     */
    private void logJobSave(Job job, boolean beforeSave) {
        try {
            if (job == null) {
                return;
            }
            gr.read(() -> {
                Job localJob = gr.reattach(job);
                JobOptions jobOptions = localJob.getJobOptions();
                PolicyRuleGroup policyRuleGroup = localJob.getPolicyRuleGroup();

                Long sourceObjectCount = jobService.getSourceObjectCount(localJob);

                String logSourceItems;
                // Example: 800 source objects without debug mode give one summary line quoting 800
                // and 500. In debug mode every item is listed.
                if (sourceObjectCount > MAX_SOURCE_OBJECT_COUNT_TO_LOG && !GlobalSettingsService.isDebugMode()) {
                    logSourceItems = Lang.get(
                            "services.job.log.source.items.limit",
                            sourceObjectCount,
                            MAX_SOURCE_OBJECT_COUNT_TO_LOG
                    );
                } else {
                    logSourceItems = getSourceItemsLog(localJob.getObjects(), localJob.getContainers());
                }

                String logSiteRecoveryPlan = "";
                if (localJob.isSiteRecovery()) {
                    logSiteRecoveryPlan = getSiteRecoveryActionsLog(localJob.getActions());
                }

                alerter.l7info(
                        Options.prefixedBy(localJob),
                        beforeSave ? "services.job.edit.before.save" : "services.job.edit.save",
                        localJob.toString(),
                        jobOptions == null ? Lang.getEnglish("common.na") : jobOptions.toString(),
                        RenderingUtils.prettyList(localJob.getJobSchedules()),
                        policyRuleGroup == null ? Lang.getEnglish("common.na") : policyRuleGroup.toStringExtended(),
                        logSourceItems,
                        logSiteRecoveryPlan
                );
            });
        } catch (Throwable t) {
            // Failures are only reported through alerter.error, so logging cannot fail the save.
            alerter.error(t);
        }
    }

    /**
     * Renders one entry per source object found in the inventory and one per container. Each list
     * is joined with a comma and a newline into the source items message.
     */
    private String getSourceItemsLog(final List<? extends SourceObject> sourceObjects, final List<? extends SourceContainer> sourceContainers) {
        List<String> sourceItemsLog = dumpSourceObjectItems(sourceObjects);

        List<String> sourceContainerItemsLog = new ArrayList<>();
        for (Identifiable sourceContainer : sourceContainers) {
            sourceContainerItemsLog.add(dumpSourceContainerItem(sourceContainer));
        }

        return Lang.get(
                "services.job.log.source.items",
                String.join(",\n", sourceItemsLog),
                String.join(",\n", sourceContainerItemsLog)
        );
    }

    /**
     * Casts the container to HasSourceVid. An empty source VID leaves the inventory item null
     * beside the container's own text.
     */
    private String dumpSourceContainerItem(final Identifiable sourceContainer) {
        String sourceVid = ((HasSourceVid) sourceContainer).getSourceVid();
        Identifiable object = null;
        if (!StringUtils.isEmpty(sourceVid)) {
            object = InventoryUtils.get(gr, sourceVid);
        }

        return Lang.get(
                "services.job.log.source.item",
                RenderingUtils.prettyEmpty(object),
                sourceContainer.toString()
        );
    }

    /**
     * Loads all source items in one getCollection call and pairs each one with the job object of
     * the same VID. Only the items that getCollection returns are listed, in the order it returns
     * them.
     */
    private List<String> dumpSourceObjectItems(final List<? extends SourceObject> sourceObjects) {
        List<String> sourceVids = sourceObjects.stream().map(HasSourceVid::getSourceVid).collect(Collectors.toList());

        Map<String, Identifiable> sourceObjectMaps = new HashMap<>(sourceVids.size());
        for (SourceObject srcObject : sourceObjects) {
            sourceObjectMaps.put(srcObject.getSourceVid(), srcObject);
        }

        Collection<Identifiable> objects = InventoryUtils.getCollection(gr, sourceVids);
        return objects.stream().map(it -> Lang.get(
                "services.job.log.source.item",
                RenderingUtils.prettyEmpty(it),
                sourceObjectMaps.get(InventoryTypeService.toVid(it)).toString()
        )).collect(Collectors.toList());
    }

    /**
     * Writes one entry per action with its policy rule group, or n/a, and its source items. An
     * action whose object list is null logs an empty item text.
     */
    private String getSiteRecoveryActionsLog(List<SiteRecoveryAction> siteRecoveryActions) {
        List<String> sourceItemsLog = new ArrayList<>();
        for (SiteRecoveryAction siteRecoveryAction : siteRecoveryActions) {

            String logSourceItems = "";
            if (siteRecoveryAction.getObjects() != null) {
                logSourceItems = getSourceItemsLog(siteRecoveryAction.getObjects(), siteRecoveryAction.getContainers());
            }

            PolicyRuleGroup policyRuleGroup = siteRecoveryAction.getPolicyRuleGroup();

            sourceItemsLog.add(Lang.get(
                    "services.job.log.source.site.recovery.action",
                    siteRecoveryAction.toString(),
                    policyRuleGroup == null ? Lang.get("common.na") : policyRuleGroup.toStringExtended(),
                    logSourceItems)
            );
        }

        return String.join(",\n", sourceItemsLog);
    }

    /**
     * Determines if source origin is backup.
     * This is only for replication jobs. In all other cases, we return false.
     *
     * @param job the to-be-saved job
     * @param dto the to-be-saved dto representing a job
     * @return whether the replication source is a backup
     */
    private boolean isFromBackup(Job job, JobDto dto) {
        boolean fromBackup = false;
        if (job.getType().equals(Job.TYPE.REPLICATION)) {
            // Only the first object decides. With no objects, the first container decides, and a
            // job, group or backup repository source counts as backup. Example: a first object
            // whose VID types as BACKUP_OBJECT makes the job fromBackup.
            if (dto.getObjects().length > 0) {
                JobObjectDto joDto = dto.getObjects()[0];
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(joDto.getSourceVid());
                if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
                    fromBackup = true;
                }
            } else if (dto.getContainers().length > 0) {
                JobContainerDto firstJobContainerDto = dto.getContainers()[0];
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(firstJobContainerDto.getSourceVid());
                if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB)
                        || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.GROUP)
                        || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_REPOSITORY)) {
                    fromBackup = true;
                }
            }
        }
        return fromBackup;
    }

    /**
     * Filters the list in place, with one inventory lookup per VID.
     */
    private void removeNonExistentVid(List<String> vidList) {
        for (Iterator<String> iterator = vidList.iterator(); iterator.hasNext(); ) {
            String vid = iterator.next();
            Object item = InventoryUtils.get(gr, vid);
            if (item == null) {
                iterator.remove();
            }
        }
    }
    /**
     * Returns null for a null DTO. Otherwise a new recovery point is built from the DTO's fields
     * on every call.
     */
    private RealtimeRecoveryPoint create(final RealtimeRecoveryPointDto dto) {
        if (dto == null) {
            return null;
        }
        final RealtimeRecoveryPoint rp = new RealtimeRecoveryPoint();
        rp.setTime(dto.getTime())
                .setAppAware(dto.getAppAware())
                .setJournalExtentId(dto.getJournalExtentId())
                .setSelectedTimeRange(dto.getSelectedTimeRange())
                .setName(dto.getName())
                .setDurationConfig(dto.getDurationConfig())
                .setDescription(dto.getDescription());
        return rp;
    }
}
