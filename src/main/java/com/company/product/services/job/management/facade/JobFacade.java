/*
 * Serves the remote job-management API. Each public method checks its arguments and loads the
 * jobs, savepoints, schedules or inventory items it needs. It then hands the work to JobService
 * and related services and turns the results into DTOs, wrapping failures in
 * JobManagementException. Editing follows a lock cycle: getJobForEditing takes or reuses an
 * exclusive lock, refreshExclusiveLock keeps it, saveJob writes the changes and dropExclusiveLock
 * releases it. Saving and cloning share steps: schedule and option validation, attaching
 * site-recovery email files as streams that stay open until the save finishes, and encryption
 * defaults applied just before the save request is built.
 */
package com.company.product.services.job.management.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
import com.company.product.api.services.job.management.JobManagement;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.call.CanCloneJobResponse;
import com.company.product.api.services.job.management.call.CanMergeJobRequest;
import com.company.product.api.services.job.management.call.CanMergeJobResponse;
import com.company.product.api.services.job.management.call.MergeJobRequest;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationRequestDto;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationResponseDto;
import com.company.product.api.services.job.management.dto.CheckAllValidSavepointResponseDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordRequestDto;
import com.company.product.api.services.job.management.dto.CheckCorrectSavepointPasswordResponseDto;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.GetDependentJobsResponseDto;
import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobLastRunRetentionSettingsInfo;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesRequestDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesResponseDto;
import com.company.product.api.services.job.management.dto.MigrateJobSchedulesResultDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.SourceRequestDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.job.management.dto.VerifyEncryptionSettingResponseDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.backup.core.FiJobRepositoryUtils;
import com.company.product.services.backup.core.exception.RepositoryNotReadyException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.ScheduleRetentionMigrationService;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CanRemoveScheduleResponse;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.operations.JobAlreadyMigratedException;
import com.company.product.services.job.management.core.operations.ScheduleIntervalOutOfRangeException;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.facade.operations.GetSavepointListOperation;
import com.company.product.services.job.management.facade.operations.GetSavepointsOperation;
import com.company.product.services.job.management.facade.security.JobRevertibleClosure;
import com.company.product.services.job.management.facade.security.JobRevertingSupport;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring service and exposed through the remoting layer under the JobManagement
 * contract. Each method carries its own Secured or PreAuthorize expression, which is evaluated
 * before the body runs. Several read-only methods also open read-only transactions that do not
 * roll back on any exception.
 */
@Service
@RemotingApiAction(JobManagement.class)
public class JobFacade implements JobManagement {

    @Autowired
    private JobService jobService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    @Autowired
    private ScheduleRetentionMigrationService scheduleRetentionMigrationService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Called with the job type, one editor step, the stored job DTO, the edited DTO and that
     * step's entry from JobRevertingSupport.jobSteps. saveJob calls it for every step, and
     * saveJobSchedules calls it only for the schedule and retention steps.
     */
    @Autowired
    private JobRevertibleClosure revertibleClosure;
    /**
     * Picked by qualifier. It is used for localized audit messages (the l7 calls with message
     * keys) and for reporting lock-release failures that must not hide the original error.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private PolicyService policyService;
    @Autowired
    private SelfBackupService selfBackupService;
    /**
     * Holds the global flags read in this class: the data consistency check completion flag, the
     * backup encryption switch and the encryption warning setting.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Savepoint listing is delegated to these two operation beans, so getSavepoints and
     * getSavepointList contain no logic of their own.
     */
    @Autowired
    private GetSavepointsOperation getSavepointsOperation;
    @Autowired
    private GetSavepointListOperation getSavepointListOperation;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;
    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;


    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public IdListResponse getJobId(String name) throws JobManagementException {
        // The validation runs outside the try, so its failure reaches the caller as thrown. Only
        // errors from the name lookup are wrapped in JobManagementException.
        ValidationUtils.assertNotEmpty(name, 3, "common.error.length.value", "name");
        try {
            List<Job> jobList = jobService.getByName(name);
            List<Long> idList = CommonUtils.extractIdsToList(jobList);
            return new IdListResponse(idList);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * getJobInternal already throws JobManagementException for a null or unknown id. toDto then
     * builds the DTO with no lock uuid and the running-edit flag off, so the result is a view-only
     * copy of the job.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    @Override
    public <T extends JobDto> T getJob(Long id) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        Job job = getJobInternal(id);
        try {
            return toDto(job, null, false);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Ids are resolved in the given order. A job whose type is not among the types the caller may
     * view, as returned by collectCanViewJobTypes, is left out without error. An id that matches
     * no job fails the whole call.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        try {
            List<JobDto> dtoList = new ArrayList<>(idList.length);
            // Computed once before the loop, so each job's type is only checked against this list.
            // For example, ids [4, 9], where job 9 has a type outside the list, return only job
            // 4's DTO.
            List<Job.TYPE> jts = jobService.collectCanViewJobTypes();
            for (Long id : idList) {
                Job job = getJobInternal(id);
                if (jts.contains(job.getType())) {
                    dtoList.add(toDto(job, null, false));
                }
            }
            return new ListResponse<>(dtoList);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Pure delegation: the id array goes to jobService unchecked, and any failure is wrapped.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public boolean hasAnyImmutableBackup(Long[] jobIdList) throws JobManagementException {
        try {
            return jobService.hasAnyImmutableBackup(jobIdList);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Reads the power state recorded for the VM resolved from the replica vid. ON gives true, and
     * every other state gives false.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkReplicaPowerOn(final String replicaVid) {
        final VirtualMachine vm = InventoryUtils.getExisting(gr, replicaVid);
        return vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
    }


    /**
     * A replica counts as inaccessible when the hypervisor discovery service reports that its VM
     * no longer exists. If discovery itself fails, the answer is false, so a discovery error does
     * not mark the replica inaccessible.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkReplicaInaccessible(final String replicaVid) {
        try {
            final VirtualMachine replicaVm = InventoryUtils.getExisting(gr, replicaVid);
            return !hypervisorDiscoveryService.exists(replicaVm);
        } catch (HypervisorDiscoveryServiceException e) {
            return false;
        }
    }

    /**
     * Lists jobs as MergeJobDto rows. Each row reads the job's lock state and storage summary, so
     * the cost grows with the page size.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        try {
            // Without a filter in the request, the list defaults to sorting by job name.
            final DataFilter filter = (request != null && request.getFilter() != null)
                ? request.getFilter()
                : DataFilter.createSortedBy(JobFilter.NAME);
            // The API filter is translated into criteria over JobFilter fields before querying Job
            // instances.
            final ListResult list = gr.getList(Job.class, FilterUtils.convertCriteria(JobFilter.class, filter));
            final List<Job> jobs = list.getList();
            final List<MergeJobDto> dtoList = new ArrayList<>(jobs.size());
            for (final Job job : jobs) {
                dtoList.add(toMergeJobDto(job));
            }
            // The response total comes from the query's total count, not from the number of rows
            // on this page, so a paging client sees the full match count.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_BACKUP_JOB_OPTIONS", "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS"})
    public ListResponse<ScheduleDto> getEffectiveSchedules(@N Long excludeJobId, final Long[] idList)
        throws JobManagementException {
        // excludeJobId is optional but must be a valid id when given. The effective schedules are
        // computed in JobDtoConversionService from idList.
        ValidationUtils.assertNullOrValidId(excludeJobId, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            return new ListResponse<>(jobDtoConversionService.getEffectiveSchedules(excludeJobId, idList));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Opens a job for editing and decides which lock the caller holds afterwards. If the caller
     * holds no valid lock and the job is not running, a normal edit lock is taken and a fresh DTO
     * is built. Otherwise the caller keeps its existing lock or, for a running job, gets a new
     * running-job edit lock. On that path, a stored save slot is returned in place of the live
     * job.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    @Override
    public <T extends JobDto> T getJobForEditing(Long id, @N String lockUuid) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        Job job = getJobInternal(id);
        // Set only when this call took a new lock, so the catch block never releases a lock the
        // caller passed in.
        boolean wasCreated = false;
        try {
            LockedStatus lockedStatus = this.lockService.getLockedStatus(job);
            // A job counts as running only under an exclusive lock whose reasons include RUN. For
            // example, an exclusive lock with reasons {RUN} gives true, while an exclusive lock
            // with only EDIT, or a shared lock, gives false.
            boolean isRunningJob = lockedStatus.isExclusive() && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.RUN);
            // Whether lockUuid is a valid lock for this job is decided by jobService. isRunningJob
            // tells it which kind of lock to look for.
            boolean isLocked = this.jobService.isLocked(lockUuid, id, isRunningJob);
            if (!(isLocked || isRunningJob)) {
                lockUuid = jobService.lockJobForEditing(job);
                wasCreated = true;
            } else {
                // A running job that the caller has not locked yet gets a separate running-job
                // edit lock; the catch below releases that lock on failure.
                if (!isLocked) {
                    lockUuid = this.jobService.lockRunningJobForEditing(job.getId());
                    wasCreated = true;
                }

                // The save slot holds JSON for a JobDto. It is read with the shared Gson instance,
                // its schedule months are normalized, and it is stamped with the current lock
                // uuid, so the editor receives the save-slot content rather than a fresh
                // conversion of the job.
                if (job.getSaveSlot() != null) {
                    Gson gson = SerializationUtils.getSharedGsonInstance();
                    return (T) normalizeScheduleMonths(gson.fromJson(job.getSaveSlot(), JobDto.class))
                        .setLockUuid(lockUuid);
                }
            }
            // Reached for a newly locked idle job, or for a locked or running job without a save
            // slot. isRunningJob tells the DTO that the edit targets a running job.
            return toDto(job, lockUuid, isRunningJob);
        } catch (Throwable t) {
            // Both kinds of new lock are released through dropExclusiveLock. A failure while
            // releasing is only logged, so the caller still sees the original error.
            if (wasCreated) {
                try {
                    jobService.dropExclusiveLock(lockUuid);
                } catch (JobServiceException e) {
                    alerter.error(e);
                }
            }
            throw new JobManagementException(t);
        }
    }

    /**
     * isEditRunningJob tells jobService which kind of lock the uuid refers to. The returned string
     * comes from jobService unchanged.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    @Override
    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException {
        try {
            return this.jobService.refreshExclusiveLock(uuid, id, isEditRunningJob);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * jobType only feeds the security expression. The lock itself is found by its uuid alone.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditBasedOnType(authentication, #jobType)")
    @Override
    public void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException {
        try {
            this.jobService.dropExclusiveLock(uuid);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Answers whether the schedules can coexist with the self-backup schedule. It returns false at
     * the first conflict and true otherwise, including for null input and in multitenant mode,
     * where nothing is compared. assertScheduleEveryIsUsable runs outside the try, so its errors
     * are not wrapped again.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSchedule(authentication, #jobType)")
    public boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos)
        throws JobManagementException {
        assertScheduleEveryIsUsable(dtos);
        try {
            if (dtos != null && !VersionService.isMultitenantMode()) {
                for (ScheduleDto scheduleDto : dtos) {
                    // Disabled schedules are ignored entirely.
                    if (scheduleDto.getEnabled()) {
                        // A schedule is compared directly when it has a legacy type other than
                        // TRIGGER or a retention type other than RUN_AFTER_JOB. A schedule with
                        // type TRIGGER and retention RUN_AFTER_JOB, or with both values null,
                        // takes the trigger branch.
                        if ((scheduleDto.getType() != null && scheduleDto.getType() != ApiConstants.ScheduleType.TRIGGER)
                            || (scheduleDto.getScheduleRetentionType() != null
                            && scheduleDto.getScheduleRetentionType() != ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {
                            Schedule jobSchedule = DtoHelperService.create(scheduleDto);
                            if (selfBackupService.hasScheduleConflicts(jobSchedule)) {
                                return false;
                            }
                        } else {
                            // A triggered schedule has no timing of its own. When its trigger item
                            // is a job, that job's enabled schedules stand in for it. Only those
                            // without a trigger item of their own are compared, so the check goes
                            // one job deep. Trigger items of other inventory types are not
                            // checked.
                            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(scheduleDto.getTriggerItem());
                            if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB)) {
                                Pair<String, Long> jobInfo = InventoryTypeService.fromVid(scheduleDto.getTriggerItem());
                                Long triggerItemId = jobInfo.getTwo();
                                Job jobTrigger = getJobInternal(triggerItemId);
                                List<Schedule> enabledScheduledList = jobService.getEnabledSchedulesFor(jobTrigger);
                                for (Schedule jobSchedule : enabledScheduledList) {
                                    if (jobSchedule.getTriggerItem() == null && selfBackupService.hasScheduleConflicts(jobSchedule)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
        return true;
    }

    /**
     * Saves a new or existing job, in a fixed order. First come the schedule, script-timeout and
     * full-backup checks, which throw unwrapped. Next, an existing job has every editor step
     * compared with its stored version. Then uploaded files are attached, encryption defaults
     * applied and the save request built. Real-time replication jobs saved with OK then get their
     * journal service checked and installed.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canSave(authentication, #requestDto)")
    @Override
    public SaveJobResponseDto saveJob(SaveJobRequestDto requestDto) throws JobManagementException {
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertNotNull(requestDto.getJob(), "common.error.empty.value", "requestDto.job");
        // All three schedule checks run before anything is loaded, so an invalid schedule set
        // fails without touching the stored job.
        assertNotDuplicatedSchedulePosition(requestDto.getJob().getSchedules());
        assertScheduleEveryIsUsable(requestDto.getJob().getSchedules());
        assertNoLegacyScheduleTypeWithScheduleRetention(requestDto.getJob().isScheduleRetention(), requestDto.getJob().getSchedules());

        final JobDto dto = requestDto.getJob();
        final JobOptionsDto jobOptionsDto = dto.getOptions();
        // Script timeouts are range-checked only for scripts in ALWAYS mode. In other modes the
        // timeout values are not validated here.
        if (ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPostScriptExecutionMode()) {
            validateJobOptionScriptTimeout(jobOptionsDto.getPostScriptTimeoutInSecs(),
                jobOptionsDto.getPostScriptTimeoutType(), false);
        }
        if (ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPreScriptExecutionMode()) {
            validateJobOptionScriptTimeout(jobOptionsDto.getPreScriptTimeoutInSecs(),
                jobOptionsDto.getPreScriptTimeoutType(), true);
        }

        // Only enforced when the job actually uses full-backup run settings; see
        // consumesFullBackupRunSettings.
        validateFullBackupRunSettings(dto);

        final List<BufferedInputStream> inputStreamList = new ArrayList<>();
        try {
            // New jobs have no stored version to compare with, so they skip the per-step checks.
            // For existing jobs, the comparison source is converted from the persisted job.
            if (dto.getId() != null) {
                JobDto source = jobDtoConversionService.create(getJobInternal(dto.getId()));
                for (ApiConstants.JOB_EDITOR_STEPS step : ApiConstants.JOB_EDITOR_STEPS.values()) {
                    revertibleClosure.runAs(source.getType(), step, source, dto, JobRevertingSupport.jobSteps.get(step));
                }
            }

            // Must come before the save: it opens a stream for each file uploaded with this call
            // and links it to the matching email action. Every stream is also added to
            // inputStreamList, so the finally block can close it after jobService.saveJob has used
            // it.
            processUploadedFilesForSiteRecovery(dto.getActions(), inputStreamList);
            // Runs last among the DTO changes, because the request built next wraps this DTO.
            checkEncryptionSettingBeforeSave(dto);
            //
            // at that point no changes should be made to dto
            //
            SaveJobRequest request =
                new SaveJobRequest()
                    .setDto(dto)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                    .setOrigin(DtoHelperService.convertTo(SaveJobRequest.SAVE_ORIGIN.class, requestDto.getOrigin()))
                    .setRequireEditLock(Boolean.TRUE.equals(requestDto.getRequireEditLock()));

            // The target storage type selects the option adjustments. TAPE forces active full
            // backups, DISK and NEW_VM clear tape appending, and any other value is rejected with
            // FeatureNotSupportedException.
            switch (dto.getTargetStorageType()) {
                case TAPE: {
                    // tape targets always use active full backups
                    request.getDto().getOptions().setFullBackupMode(ApiConstants.FULL_BACKUP_MODE.ACTIVE);
                    break;
                }
                case DISK:
                case NEW_VM: {
                    request.getDto().getOptions().setTapeAppending(null);
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException("Target type " + dto.getTargetStorageType() + " is not supported: ");
                }
            }

            // The service performs the actual save. Its result code decides whether the journal
            // step below runs.
            final SaveJobResponseDto result = jobService.saveJob(request);

            // The journal service step runs only after a successful save of a real-time
            // replication job, using the job id from the save result.
            if ((request.getDto().getType().equals(ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION)) && (result.getResult() == SaveJobResponseDto.SAVE_JOB_RESULT.OK)) {
                jobService.checkAndInstallJournalService(result.getJobId());
            }

            return result;
        } catch (JobServiceException | IOException e) {
            throw toJobManagementException(e);
        } finally {
            // Closing happens in finally, so attachment streams are released whether the save
            // succeeds or fails.
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // failing to close a stream is ignored
                    }
                }
            }
        }
    }


    /**
     * Moves every listed job to one destination storage. Failures are reported per job, by job
     * vid, and do not stop the loop. Each job goes through the normal edit cycle: getJobForEditing
     * locks it, objects and containers are retargeted, saveJob persists the result, and finally
     * drops the lock. A job whose objects and containers already point at the destination is
     * skipped without saving.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canChangeBulkJobsDestination(authentication)")
    @Override
    public ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getDestinationVid(), "common.error.empty.value", "request.destinationVid");
        try {
            Long[] jobIds = request.getJobIds();
            String destinationVid = request.getDestinationVid();
            boolean isKeepOldBackups = request.isKeepOldBackups();

            // The destination is resolved once. Its name feeds the audit messages, and its class
            // later decides between a tape and a disk target type.
            Identifiable destination = InventoryUtils.getExisting(gr, destinationVid);
            String destinationName = destination.getName();

            // isKeepOldBackups chooses the next-run action written to each retargeted object:
            // FORGET_KEEP_TARGET when true, FORGET_REMOVE_TARGET when false.
            SourceObjectDto.NEXT_RUN_ACTION nextRunAction = isKeepOldBackups
                ? SourceObjectDto.NEXT_RUN_ACTION.FORGET_KEEP_TARGET
                : SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET;

            List<String> failedJobs = new ArrayList<>();
            for (Long jobId : jobIds) {
                // Passing null as lock uuid makes getJobForEditing take a new lock, or a
                // running-job lock. This call is outside the per-job try, so its failure ends the
                // whole request through the outer catch.
                JobDto dto = getJobForEditing(jobId, null);
                String jobName = dto.getName();
                try {
                    boolean hasJobChange = false;
                    alerter.l7info("services.job.bulk.change.destination.job.start",
                        jobName, destinationName, destinationVid, isKeepOldBackups);
                    // Each object's source and current storage are resolved only to name them in
                    // the audit messages.
                    for (JobObjectDto jobObjectDto : dto.getObjects()) {
                        Identifiable source = InventoryUtils.getExisting(gr, jobObjectDto.getSourceVid());
                        String sourceName = source.getName();
                        String currentTargetStorageVid = jobObjectDto.getTargetStorageVid();
                        Identifiable currentTargetStorage = InventoryUtils.getExisting(gr, currentTargetStorageVid);
                        String currentTargetStorageName = currentTargetStorage.getName();

                        // Objects already on the destination keep their target and only produce a
                        // warning. Retargeted objects also have their target vid cleared and their
                        // next-run action set.
                        boolean hasChangeDestination = !destinationVid.equals(currentTargetStorageVid);
                        if (hasChangeDestination) {
                            hasJobChange = true;
                            jobObjectDto.setTargetStorageVid(destinationVid)
                                .setTargetVid(null)
                                .setNextRunAction(nextRunAction);
                            alerter.l7info("services.job.bulk.change.destination.job.object.change",
                                sourceName, jobName, currentTargetStorageName, currentTargetStorageVid, destinationName, destinationVid);
                        } else {
                            alerter.l7warn("services.job.bulk.change.destination.job.object.ignore",
                                sourceName, jobName, currentTargetStorageName, currentTargetStorageVid);
                        }
                    }
                    // changeContainerDestination decides whether each container is retargeted. A
                    // container change alone is enough to save the job.
                    for (JobContainerDto jobContainerDto : dto.getContainers()) {
                        if (changeContainerDestination(jobContainerDto, destinationVid)) {
                            hasJobChange = true;
                        }
                    }

                    boolean hasJobCreated = false;
                    if (hasJobChange) {
                        // The job's target storage type follows the destination: a
                        // TargetTapeBackupStorage gives TAPE and anything else DISK. This in turn
                        // drives the option adjustments inside saveJob.
                        ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType = (destination instanceof TargetTapeBackupStorage)
                            ? ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE
                            : ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK;
                        dto.setTargetStorageType(targetStorageType);

                        // Runs all of saveJob's validation with origin CHANGE_DESTINATION_BULK.
                        // Any error lands in the catch below and marks only this job as failed.
                        this.saveJob(new SaveJobRequestDto().setJob(dto).setOrigin(SaveJobRequestDto.SAVE_ORIGIN.CHANGE_DESTINATION_BULK));
                        hasJobCreated = true;
                    }

                    if (hasJobCreated) {
                        alerter.l7info("services.job.bulk.change.destination.job.success",
                            jobName, destinationName, destinationVid);
                    } else {
                        alerter.l7info("services.job.bulk.change.destination.job.skip",
                            jobName, destinationName, destinationVid);
                    }
                } catch (Throwable t) {
                    alerter.l7error("services.job.bulk.change.destination.job.failed",
                        jobName, destinationName, destinationVid, Utils.getRootCause(t).getMessage());
                    // A failed job is reported by the inventory vid built from its id, not by its
                    // name.
                    failedJobs.add(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, jobId));
                } finally {
                    // The lock is released even after a failure. Release errors are only logged,
                    // so they do not mark the job as failed.
                    try {
                        jobService.dropExclusiveLock(dto.getLockUuid());
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            // An empty failure list means every job was either saved or skipped.
            if (failedJobs.size() == 0) {
                return ChangeBulkJobsDestinationResponseDto.success();
            } else {
                return ChangeBulkJobsDestinationResponseDto.failed(failedJobs);
            }
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Leaves the container alone and returns false only when its targets are exactly the single
     * destination. Otherwise it replaces all targets with that one vid, sets the target storage
     * vid and returns true. For example, [dest] gives false, while [dest, other] or null give true
     * and end as [dest].
     */
    static boolean changeContainerDestination(JobContainerDto container, String destinationVid) {
        String[] currentTargets = container.getTargetVid();
        boolean hasSingleDestination = (currentTargets != null) && (currentTargets.length == 1) && destinationVid.equals(currentTargets[0]);
        if (hasSingleDestination) {
            return false;
        }
        container.setTargetVid(new String[] { destinationVid });
        container.setTargetStorageVid(destinationVid);
        return true;
    }


    /**
     * Saves the schedules, the priority-schedule flag and the retention policy without touching
     * the rest of the job. The edited DTO carries only these fields, so only the SCHEDULES and
     * RETENTION_POLICY steps are checked. The values sent to jobService are read back from the
     * edited DTO after those checks.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobSchedules(authentication, #dto)")
    @Override
    public void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotNull(dto.getSchedules(), "common.error.empty.value", "dto.schedules");
        assertNotDuplicatedSchedulePosition(dto.getSchedules());
        assertScheduleEveryIsUsable(dto.getSchedules());
        assertNoLegacyScheduleTypeWithScheduleRetention(dto.isScheduleRetention(), dto.getSchedules());
        // Without schedule retention a job must keep between 1 and 5 schedules. With it, this
        // method sets no limit on the count.
        if (!dto.isScheduleRetention()) {
            ValidationUtils.assertInRange(dto.getSchedules(),
                1,
                5,
                "common.error.array.length", "dto.schedules", 1, 5);
        }
        // The lookup and the step checks sit outside the try. A missing job therefore surfaces as
        // getJobInternal's exception, and step-check errors bypass toJobManagementException.
        Job job = getJobInternal(dto.getJobId());

        final JobDto source = jobDtoConversionService.create(job);
        final JobDto edited = new JobDto()
            .setSchedules(dto.getSchedules())
            .setPrioritySchedule(dto.isPrioritySchedule())
            .setOptions(new JobOptionsDto().setRetentionPolicy(dto.getRetentionPolicy()));
        for (ApiConstants.JOB_EDITOR_STEPS step : List.of(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES,
            ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY)) {
            revertibleClosure.runAs(source.getType(), step, source, edited, JobRevertingSupport.jobSteps.get(step));
        }

        try {
            jobService.saveJobSchedules(new SaveJobSchedulesRequest(job,
                edited.getSchedules(), dto.isScheduleRetention(), edited.isPrioritySchedule(), edited.getOptions().getRetentionPolicy()));
        } catch (JobServiceException e) {
            throw toJobManagementException(e);
        }
    }

    /**
     * Migrates each listed job to schedule retention independently. It returns one result per id,
     * in input order, with status MIGRATED, SKIPPED_ALREADY_MIGRATED or FAILED. A failure never
     * stops the loop; it is logged and its description is stored in that job's result.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canMigrateJobSchedules(authentication, #dto)")
    @Override
    public MigrateJobSchedulesResponseDto migrateJobSchedules(MigrateJobSchedulesRequestDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotEmpty(dto.getJobIds(), "common.error.empty.value", "dto.jobIds");
        List<MigrateJobSchedulesResultDto> results = new ArrayList<>(dto.getJobIds().length);
        for (Long jobId : dto.getJobIds()) {
            // The result is added before any work, so even a null id or a missing job yields an
            // entry holding at least the id.
            MigrateJobSchedulesResultDto result = new MigrateJobSchedulesResultDto().setJobId(jobId);
            results.add(result);
            try {
                ValidationUtils.assertNotNull(jobId, "common.error.empty.value", "jobId");
                final Job job = getJobInternal(jobId);
                result.setJobName(job.getName());
                // A job already flagged for schedule retention is skipped without calling the
                // migration. A JobAlreadyMigratedException raised during migration, matched by
                // root cause, leads to the same skip result.
                if (Boolean.TRUE.equals(job.getScheduleRetention())) {
                    skipAlreadyMigrated(result);
                } else {
                    migrateJobSchedulesInternal(job);
                    alerter.l7info("services.job.schedule.migration.success", job.getName(), jobId);
                    result.setStatus(MigrateJobSchedulesResultDto.STATUS.MIGRATED);
                }
            } catch (Throwable t) {
                if (Utils.getRootCause(t) instanceof JobAlreadyMigratedException) {
                    skipAlreadyMigrated(result);
                } else {
                    alerter.l7error("services.job.schedule.migration.failed", jobId, Utils.getRootCause(t).getMessage());
                    result.setStatus(MigrateJobSchedulesResultDto.STATUS.FAILED)
                        .setMessage(Utils.getDescription(t));
                }
            }
        }
        return new MigrateJobSchedulesResponseDto(results.toArray(new MigrateJobSchedulesResultDto[0]));
    }

    /**
     * Shared by both skip paths, so the audit message and result text are the same. The job name
     * and id for the message are read from the result.
     */
    private void skipAlreadyMigrated(MigrateJobSchedulesResultDto result) {
        alerter.l7info("services.job.schedule.migration.skip",
            result.getJobName(), result.getJobId());
        result.setStatus(MigrateJobSchedulesResultDto.STATUS.SKIPPED_ALREADY_MIGRATED)
            .setMessage(Lang.get("services.job.schedule.migration.skip.message"));
    }

    /**
     * Converts a job's legacy schedules and retention options into the schedule-retention form and
     * saves them as a legacy-only change. A job with no schedules fails the empty check. The
     * converted schedules pass the same duplicate-position and no-legacy-type checks as a normal
     * save.
     */
    private void migrateJobSchedulesInternal(Job job) throws Exception {
        List<ScheduleDto> existingSchedules = new ArrayList<>();
        AtomicReference<RetentionPolicyDto> retentionPolicy = new AtomicReference<>();
        // The lambda fills the outer list and AtomicReference because it cannot assign local
        // variables. It works on the reattached job, not on the instance passed in.
        gr.read(() -> {
            Job localJob = gr.reattach(job);
            List<JobScheduleProperties> jobSchedules = new ArrayList<>(localJob.getJobSchedules());
            // Sorting by position with nulls last keeps the conversion input ordered. For example,
            // positions [3, null, 1] become [1, 3, null].
            jobSchedules.sort(Comparator.comparing(JobScheduleProperties::getPosition, Comparator.nullsLast(Comparator.naturalOrder())));
            for (JobScheduleProperties jsp : jobSchedules) {
                existingSchedules.add(DtoHelperService.createFromJobSchedule(jsp, true));
            }
            retentionPolicy.set(DtoHelperService.create(localJob.getJobOptions()));
        });
        ValidationUtils.assertNotEmpty(existingSchedules.toArray(), "common.error.empty.value", "job.schedules");
        // ORACLERMAN jobs are converted with supportsJobRunWithCustomRetention false. Every other
        // hypervisor type passes true.
        boolean supportsJobRunWithCustomRetention = job.getHvType() != CommonConstants.HvType.ORACLERMAN;
        ScheduleRetentionMigrationService.ConversionResult conversion = scheduleRetentionMigrationService.convertToScheduleRetention(
            existingSchedules.toArray(new ScheduleDto[0]),
            retentionPolicy.get(), supportsJobRunWithCustomRetention);
        assertNotDuplicatedSchedulePosition(conversion.getSchedules());
        assertNoLegacyScheduleTypeWithScheduleRetention(true, conversion.getSchedules());
        // Schedule retention is forced on, and the job's current priority-schedule flag is kept,
        // with null read as false.
        jobService.saveJobSchedules(new SaveJobSchedulesRequest(job,
            conversion.getSchedules(), true,
            Boolean.TRUE.equals(job.getPrioritySchedule()), conversion.getRetentionPolicy()).setLegacyOnly(true));
    }


    /**
     * Saves only the retention policy. Unlike saveJobSchedules, no per-step checks run here, and
     * service errors are wrapped directly.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobRetentionPolicy(authentication, #dto)")
    @Override
    public void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        ValidationUtils.assertNotNull(dto.getRetentionPolicy(), "common.error.empty.value", "dto.retentionPolicy");
        Job job = this.getJobInternal(dto.getJobId());
        try {
            jobService.saveJobRetentionPolicy(new SaveJobRetentionPolicyRequest(job, dto.getRetentionPolicy()));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Finds jobs that block the given items, optionally ignoring one job. allAreBlocking compares
     * counts: with 3 vids and 3 blocking vids reported it is true, with 2 it is false. Blocking
     * jobs are returned as inventory nodes, or as an empty array when there are none.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_QUERY_JOB")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public GetDependentJobsResponseDto getDependentJobs(@N Long jobId, String[] vidList) throws JobManagementException {
        ValidationUtils.assertNullOrValidId(jobId, "common.error.valid.id", "jobId");
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");
        // A null jobId means no job is excluded. A non-null one must resolve to an existing job
        // before the search.
        Job job = jobId != null ? getJobInternal(jobId) : null;
        try {
            GetDependentJobsRequest request = new GetDependentJobsRequest()
                .setVidList(vidList)
                .setExcludeJob(job)
                .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse dependentResponse = jobService.getDependentJobs(request);
            List<Job> blockingJobs = dependentResponse.getBlockingJobs();
            InventoryNode[] blockingDtos = blockingJobs != null && !blockingJobs.isEmpty()
                ? inventoryNodeService.get(false, blockingJobs)
                : new InventoryNode[0];
            boolean allAreBlocking = vidList.length == dependentResponse.getBlockingVidList().size();
            return new GetDependentJobsResponseDto()
                .setAllAreBlocking(allAreBlocking)
                .setBlockingItems(blockingDtos);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }


    /**
     * Asks jobService which jobs prevent removing this one. dtoHelperService packages them,
     * together with the job itself, into the generic operation-check response.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #jobId)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException {
        ValidationUtils.assertValidId(jobId, "common.error.valid.id", "jobId");
        Job job = getJobInternal(jobId);
        try {
            CanRemoveJobResponse canRemoveResponse = jobService.canRemove(job);
            return dtoHelperService.create(canRemoveResponse.getBlockingJobs(), job);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Looks only at jobs that use the item as a target (FILTER_TYPE.TARGETS). jobType feeds the
     * permission check and does not narrow the search.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobTarget(authentication, #jobType)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType)
        throws JobManagementException {

        ValidationUtils.assertValidVid(itemVid, "common.error.valid.vid", "id");
        try {
            Identifiable item = InventoryUtils.getExisting(gr, itemVid);
            final GetDependentJobsResponse response = jobService.getDependentJobs(
                GetDependentJobsRequest.create(item, Job.FILTER_TYPE.TARGETS));
            return dtoHelperService.create(response.getBlockingJobs(), null);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * keepPhysicalItems is passed to jobService unchanged. The service's result enum is converted
     * to the API's REMOVE_JOB_RESULT.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #id)")
    @Override
    public RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        Job job = getJobInternal(id);
        try {
            JobService.REMOVE_JOB_RESULT result = jobService.remove(job, keepPhysicalItems);
            return new RemoveJobResponseDto(DtoHelperService.convertTo(RemoveJobResponseDto.REMOVE_JOB_RESULT.class, result));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * The new name is validated with assertTrimmedInRange against 1 to 200 before the job is
     * loaded.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRename(authentication, #id)")
    @Override
    public void rename(Long id, String newName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertTrimmedInRange(newName, 1, 200, "common.error.not.in.valid.range", "newName");
        Job job = getJobInternal(id);
        try {
            jobService.rename(job, newName);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Applies the state to each job in array order, with the USER disable reason. A missing job or
     * a service error stops the loop, and jobs earlier in the array keep their new state.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDeleteListJobs(#idList)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_ENABLE, value = true)
    @Override
    public void enable(Long[] idList, boolean doEnable) throws JobManagementException {
        ValidationUtils.assertValidId(idList, "common.error.valid.id", "idList");
        for (Long id : idList) {
            Job job = getJobInternal(id);
            try {
                jobService.setEnabledState(job, doEnable, Job.DISABLE_REASON.USER);
            } catch (JobServiceException e) {
                throw toJobManagementException(e);
            }
        }
    }


    /**
     * A null groupId is passed on as a null group. A non-null id must resolve to an existing
     * group, or getGroup throws.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #id)")
    @Override
    public void moveToGroup(Long id, @N Long groupId) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            Job job = getJobInternal(id);
            Group group = groupId == null ? null : getGroup(groupId);
            jobService.moveToGroup(job, group, false);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Translates the API run request into a RunJobRequest by converting each enum to its
     * JobRunTask or schedule counterpart. The scalar values, such as the recovery time objective
     * and the custom keep count, are copied as they are.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    @Override
    public void run(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");
        try {
            JobRunTask.RUN_TYPE runType = DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, request.getRunType());
            final JobRunTask.BACKUP_TYPE backupType =
                DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, request.getBackupType());
            final JobRunTask.FULL_BACKUP_MODE fullBackupMode =
                DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class, request.getFullBackupMode());
            final JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType =
                DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, request.getSiteRecoveryRunType());
            final JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType =
                DtoHelperService.convertTo(
                    JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, request.getRecoveryTimeObjectiveType());
            final JobRunTask.FAILOVER_TYPE failoverType =
                DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, request.getFailoverType());
            final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType =
                DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class,
                    request.getCustomKeepSavepointType());

            // Only the first job id is looked up. For example, selectedScheduleId 2 with
            // useSchedulePosition becomes the id of that job's schedule at position 2. When no
            // schedule has that position, an info message is logged and the request keeps the
            // position value.
            if (request.getSelectedScheduleId() != null && request.isUseSchedulePosition()) {
                // the selected schedule id holds a position here; resolve it to the schedule's real id
                gr.read(() -> {
                    Job job = gr.get(Job.class, request.getJobIds()[0]);
                    JobScheduleProperties schedule = job.getJobSchedules().stream()
                        .filter(s -> s.getPosition().longValue() == request.getSelectedScheduleId().longValue())
                        .findFirst().orElse(null);
                    if (schedule != null) {
                        request.setSelectedScheduleId(schedule.getId());
                    } else {
                        alerter.l7info("services.job.pre.run.determine.schedule.retention.failed");
                    }
                });
            }

            RunJobRequest runJobRequest = new RunJobRequest()
                .setRunType(runType)
                .setJobIds(request.getJobIds())
                .setBackupType(backupType)
                .setFullBackupMode(fullBackupMode)
                .setSiteRecoveryRunType(siteRecoveryRunType)
                .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                .setRecoveryTimeObjective(request.getRecoveryTimeObjective())
                .setFailoverType(failoverType)
                .setSelectedScheduleId(request.getSelectedScheduleId())
                .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(customKeepSavepointType);

            runJobRequest.setSourceVids(request.getSourceVids());
            jobService.run(runJobRequest);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Requires exactly one job id, checked as an array length from 1 to 1. An empty or null result
     * from jobService becomes a null array rather than an empty one, and the job ids are echoed in
     * the response. No catch is present, so service errors reach the caller directly.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    @Override
    public CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");
        ValidationUtils.assertInRange(request.getJobIds(), 1, 1, "common.error.array.length", "vidList", 1, 1);
        Long jobId = request.getJobIds()[0];
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobId, request.getSourceVids(), request.getRunType());
        ReplicaStateDto[] replicateStateDtos = (result == null || result.isEmpty()) ? null : result.toArray(new ReplicaStateDto[0]);
        return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(request.getJobIds());
    }

    /**
     * Same check as checkReplicationState, but on a job DTO supplied by the caller rather than a
     * stored job id, so the response carries null job ids.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    @Override
    public CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException {
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobDto, sourceVids);
        ReplicaStateDto[] replicateStateDtos = (result == null || result.isEmpty()) ? null : result.toArray(new ReplicaStateDto[0]);
        return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(null);
    }

    /**
     * Takes the replica states from a replication state response. isPowerOnSourceVm is passed to
     * jobService unchanged, and any failure is wrapped.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    @Override
    public void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException {
        try {
            jobService.resetReplicationState(Arrays.asList(request.getReplicaStateDtos()), isPowerOnSourceVm);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * For a SPECIFIC stop the request must list source vids, and each must be a single valid vid;
     * other stop types skip that validation. Every stop is recorded with reason MANUAL and a
     * localized description key.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    @Override
    public void stop(StopRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getStopType(), "common.error.empty.value", "request.stopType");
        if (StopRequestDto.STOP_TYPE.SPECIFIC == request.getStopType()) {
            ValidationUtils.isNotEmpty(request.getSourceVids(), "common.error.empty.value", "request.sourceVids");
            for (String sourceVid : request.getSourceVids()) {
                assertSingleSourceVid(sourceVid);
            }
        }

        try {
            StopJobRequest stopJobRequest =
                new StopJobRequest()
                    .setJobIds(request.getJobIds())
                    .setStopType(DtoHelperService.convertTo(JobRunTask.STOP_TYPE.class, request.getStopType()))
                    .setReason(JobRunTask.STOP_REASON.MANUAL)
                    .setReasonDescription(Lang.toKey("services.job.stop.reason"));

            stopJobRequest.setSourceVids(request.getSourceVids());
            jobService.stop(stopJobRequest);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Rejects comma-separated values before the vid format check. For example, "a,b" fails here
     * even if each part would be valid alone; null goes on to assertValidVid.
     */
    private static void assertSingleSourceVid(String sourceVid) {
        if (sourceVid != null && sourceVid.indexOf(',') >= 0) {
            throw new IllegalArgumentException(Lang.get("common.error.valid.id", "request.sourceVids"));
        }
        ValidationUtils.assertValidVid(sourceVid, "common.error.valid.id", "request.sourceVids");
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Override
    public void postMessage(PostMessageRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertValidId(request.getJobId(), "common.error.valid.id", "request.jobId");
        ValidationUtils.assertNotNull(request.getMessage(), "common.error.empty.value", "request.message");
        // The job is resolved outside the try, so an unknown id surfaces as getJobInternal's
        // exception. The message enum is converted before posting.
        Job job = getJobInternal(request.getJobId());
        try {
            jobService.postMessage(job, DtoHelperService.convertTo(CommonConstants.JOB_MESSAGE.class, request.getMessage()));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }


    /**
     * limit may be null; both arguments go straight to GetSavepointsOperation.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<SavepointDto> getSavepoints(String vid, @N Integer limit) throws JobManagementException {
        return getSavepointsOperation.run(vid, limit);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public GetSavepointListResponse getSavepointList(GetSavepointListRequest request) throws JobManagementException {
        return getSavepointListOperation.run(request);
    }

    /**
     * The transporter's pre-shared key is hex-decoded with DeployUtils, and its fingerprint is
     * hex-converted with HashUtils. Both become bytes before the call. The replica vid, time
     * window and paging values pass through unchanged.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(
        TransporterHostDto transporterHostDto,
        String replicaVid,
        Long startTime,
        Long endTime,
        int startCount,
        int itemCount
    ) throws JobManagementException {
        try {
            return jobService.getRealtimeRecoveryPoints(
                transporterHostDto.getHost(),
                DeployUtils.decodeHex(transporterHostDto.getPreSharedKey()),
                HashUtils.hexToByte(transporterHostDto.getFingerprint()),
                replicaVid,
                startTime,
                endTime,
                startCount,
                itemCount,
                0
            );
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Finds the transporter that hosts the replica's journal service and returns it as a DTO built
     * by TransporterDtoHelperService.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public TransporterHostDto detectJournalServiceHost(String replicaVid) throws JobManagementException {
        try {
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
            return transporterDtoHelperService.toDto(journalServiceTransporter);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * The uuid is matched ignoring case. A missing match throws ItemNoLongerExistsException, which
     * the catch wraps like any other error.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public long getJobIdByJobUuid(String uuid) throws JobManagementException {
        ValidationUtils.assertNotEmpty(uuid, "common.error.empty.value", "uuid");
        try {
            Job job = gr.getSingleByAttribute(Job.class, Restriction.ignoreCaseEq(), "uuid", uuid);
            if (job == null) {
                throw new ItemNoLongerExistsException(Lang.get("common.error.item.not.found"));
            }
            return job.getId();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Counts savepoints on any inventory item that implements HasSavepoints. Other item types are
     * rejected, and the message names the type taken from the vid.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public int getSavepointCount(final String vid) throws JobManagementException {
        ValidationUtils.assertValidVid(vid, "common.error.valid.vid", "vid");
        try {
            final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
            final Object item = InventoryUtils.getExisting(gr, vid);
            if (!(item instanceof HasSavepoints)) {
                throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
            }
            return ((HasSavepoints) item).getSavepoints().size();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * The map keys are vids rebuilt from the loaded savepoints. Savepoints without metadata are
     * left out, so the map can hold fewer entries than vidList.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException {
        ValidationUtils.assertValidVidList(vidList, "common.error.valid.id", "vidList");
        try {
            // Only the numeric id part of each vid is used to load savepoints; the type part is
            // not checked.
            final List<Long> idList = vidList.stream().map(it -> InventoryTypeService.fromVid(it).getTwo()).collect(Collectors.toList());
            final List<Savepoint> savepoints = savepointService.getByIdList(idList);
            final Map<String, SavepointMetadataDto> dtoMap = new HashMap<>(savepoints.size());
            for (Savepoint savepoint : savepoints) {
                SavepointMetadata metadata = savepointService.getSavepointMetadata(savepoint);
                if (metadata != null) {
                    SavepointMetadataDto dto = jobDtoConversionService.create(metadata);
                    dtoMap.put(InventoryTypeService.toVid(savepoint), dto);
                }
            }
            return dtoMap;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Any one of the listed edit permissions is enough to read the default credential for a source
     * object.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
        "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS",
        "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS",
        "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS",
        "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS",
        "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS",
        "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS",
        "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS",
        "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS",
        "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS",
        "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
        "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
        "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
        "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP"})
    public String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException {
        ValidationUtils.assertNotNull(sourceVid, "common.error.empty.value", "jobObjectVid");
        try {
            return jobService.getDefaultCredentialForJobObject(sourceVid);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * This method and canDeleteRealtimeReplicas share canDeleteReplica; only the required
     * permission differs.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPLICATION_JOB")
    @Override
    public boolean canDeleteReplicas(String[] vidList) throws JobManagementException {
        return canDeleteReplica(vidList);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB")
    @Override
    public boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        return canDeleteReplica(vidList);
    }

    /**
     * Replicas can be deleted only if no job depends on any of them and none of their VMs is
     * running. The dependency check covers all vids at once. The running check then asks each VM's
     * hypervisor integration, chosen by hvType, and stops at the first running VM.
     */
    private boolean canDeleteReplica(final String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");
        try {
            boolean canDelete = true;
            final GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(vidList, Job.FILTER_TYPE.ALL));
            if (!dependentJobsResponse.getBlockingJobs().isEmpty()) {
                canDelete = false;
            }
            if (canDelete) {
                for (String vid : vidList) {
                    final VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vid);
                    final HypervisorDiscoveryIntegration integration =
                        integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());

                    if (integration.isRunning(vm)) {
                        canDelete = false;
                        break;
                    }
                }
            }
            return canDelete;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * This method and deleteRealtimeReplicas share deleteReplica; only the required permission
     * differs.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPLICATION_JOB")
    @Override
    public void deleteReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB")
    @Override
    public void deleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }

    /**
     * Re-checks deletability through canDeleteReplicas before destroying anything, so no VM is
     * destroyed when the check fails. Each VM is then destroyed through its hypervisor integration
     * with async set, so the method does not wait for the destruction to finish.
     */
    private void deleteReplica(final String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");
        try {
            if (!canDeleteReplicas(vidList)) {
                throw new JobManagementException(Lang.get("services.job.replicas.are.in.used.or.running"));
            }
            for (String vid : vidList) {
                final VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vid);
                final HypervisorDiscoveryIntegration integration =
                    integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());
                DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest(vm);
                request.setAsync(true);
                integration.destroyVirtualMachine(request);
            }
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * filterJobType may be null and is converted to the internal job type before the query. Only
     * the ids of the matching jobs are returned.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_REPLICATION_JOB_NETWORK",
        "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK",
        "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK",
        "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK",
        "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
        "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
        "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
        "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP"})
    public List<Long> collectJobsByTargetVidList(String[] targetVidList, @N ApiConstants.JOB_TYPE filterJobType) throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");
        try {
            return jobService.collectJobsByTargetVidList(targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType))
                .stream().map(Job::getId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Returns thin DTOs carrying only the target vid and the re-IP fields of each matching job
     * object.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #filterJobType)")
    public List<JobObjectDto> collectJobObjectsByTargetVidList(String[] targetVidList, @N ApiConstants.JOB_TYPE filterJobType) throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");
        try {
            List<JobObject> jobObjects = jobService.collectJobObjectsByTargetVidList(targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType));
            List<JobObjectDto> result = new ArrayList<>(jobObjects.size());
            for (JobObject jobObject : jobObjects) {
                JobObjectDto jobObjectDto = new JobObjectDto();

                jobObjectDto
                    .setTargetVid(jobObject.getTargetVid())
                    .setReipEnabled(jobObject.getReipEnabled())
                    .setReipCredentialVid(jobObject.getReipCredentialVid());

                result.add(jobObjectDto);
            }
            return result;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * The action is loaded by id first, so an unknown id fails before jobService is called.
     * keepPhysicalItems is passed through unchanged.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS"})
    public void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            SiteRecoveryAction action = getAction(id);
            jobService.removeSiteRecoveryAction(action, keepPhysicalItems);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * The action must exist. newPosition is passed to jobService without validation in this
     * method.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS"})
    public void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
           SiteRecoveryAction action = getAction(id);
           jobService.changeSiteRecoveryActionPosition(action, newPosition);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Converts the rule group and the API enums to their internal types and asks PolicyService for
     * the matching object vids. runOnIct is always false for requests built here.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSource(authentication, #jobType)")
    public String[] collectObjectByPolicyRuleGroup(
        PolicyRuleGroupDto policyRuleGroupDto,
        ApiConstants.HvType hvType,
        ApiConstants.JOB_TYPE jobType,
        SiteRecoveryActionDto.TYPE actionType
    ) throws JobManagementException {
        ValidationUtils.assertNotNull(policyRuleGroupDto, "common.error.empty.value", "policyRuleGroupDto");
        try {
            PolicyRuleGroup policyRuleGroup = DtoHelperService.createPolicyRuleGroup(policyRuleGroupDto);
            CollectObjectByPolicyRequest request =
                new CollectObjectByPolicyRequest()
                    .setPolicyRuleGroup(policyRuleGroup)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
                    .setJobType(DtoHelperService.convertTo(Job.TYPE.class, jobType))
                    .setActionType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType))
                    .setRunOnIct(false);
            return policyService.collectObjectByPolicy(request);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Cloning is refused only when one of the job's target repositories has reached its member
     * cap. The response then carries the message from checkCloneJobFiRepositoryCap.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canClone(authentication, #id)")
    @Override
    public CanCloneJobResponse canCloneJob(Long id) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            return checkCloneJobFiRepositoryCap(jobDtoConversionService.create(getJobInternal(id)));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * Builds the clone from the stored job, converted to a DTO with a null id and the new name, so
     * the save creates a new job. The capacity check is repeated here. Object target vids are
     * cleared and site-recovery attachments reopened from disk. The job is saved disabled with
     * origin CLONE, and the new id is returned.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canClone(authentication, #id)")
    @Override
    public long cloneJob(Long id, String jobName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(jobName, "common.error.empty.value", "jobName");
        List<BufferedInputStream> inputStreamList = new ArrayList<>();
        try {
            final JobDto source = jobDtoConversionService.create(getJobInternal(id)).setId(null).setName(jobName);
            final CanCloneJobResponse canCloneJobResponse = checkCloneJobFiRepositoryCap(source);
            if (!canCloneJobResponse.isCanClone()) {
                // Not caught by the multi-catch below, so the refusal reaches the caller as
                // thrown.
                throw new JobManagementException(canCloneJobResponse.getMessage());
            }
            for (JobObjectDto jobObjectDto : source.getObjects()) {
                jobObjectDto.setTargetVid(null);
            }
            processCloneFilesForSiteRecovery(source.getActions(), inputStreamList);
            checkEncryptionSettingBeforeSave(source);
            //
            // at that point no changes should be made to source
            //
            SaveJobRequest request =
                new SaveJobRequest()
                    .setDto(source)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, source.getHvType()))
                    .setEnabled(false)
                    .setOrigin(SaveJobRequest.SAVE_ORIGIN.CLONE);
            SaveJobResponseDto saveJobResponseDto = jobService.saveJob(request);
            return saveJobResponseDto.getJobId();
        } catch (JobServiceException | StorageFolderServiceException | IOException e) {
            throw toJobManagementException(e);
        } finally {
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // failing to close a stream is ignored
                    }
                }
            }
        }
    }

    /**
     * Once the finished setting is true, the answer is false without querying jobs. When no job
     * needs the check, the setting is written as finished, so later calls return early. For
     * example, a first call with no affected jobs returns false and stores the flag.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    @Override
    public boolean isDataConsistencyCheckRequired() throws JobManagementException {
        try {
            if (isDataConsistencyCheckFinished()) {
                return false;
            }
            final List<Job> dataConsistencyCheckRequiredJobs = jobService.getDataConsistencyCheckRequiredJobs();
            final boolean required = !dataConsistencyCheckRequiredJobs.isEmpty();
            if (!required) {
                finishDataConsistencyCheck();
            }
            return required;
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Both ids must resolve to existing jobs. The merge rule lives in jobService; its verdict and
     * message are copied into the API response.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.no.item");
        try {
            final Job sourceJob = getJobInternal(request.getSourceJobId());
            final Job targetJob = getJobInternal(request.getTargetJobId());
            final CanMergeJobServiceResponse response = jobService.canMergeJob(new CanMergeJobServiceRequest(sourceJob, targetJob));
            return new CanMergeJobResponse(response.isCanMerge(), response.getMessage());
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Re-runs canMergeJob first and reports a refusal as a FAILED response carrying the reason,
     * not as an exception. Only allowed merges reach jobService.mergeJob.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException {
        try {
            CanMergeJobResponse canMergeJobResponse = this.canMergeJob(new CanMergeJobRequest()
                .setSourceJobId(request.getSourceJobId())
                .setTargetJobId(request.getTargetJobId()));
            if (!canMergeJobResponse.isCanMerge()) {
                return new MergeJobResponseDto()
                    .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                    .setMessage(canMergeJobResponse.getMessage());
            }
            return jobService.mergeJob(new MergeJobServiceRequest(request.getSourceJobId(), request.getTargetJobId()));
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Reads the global completion flag, which defaults to false when the setting is absent.
     */
    private boolean isDataConsistencyCheckFinished() {
        return settingsService.getBooleanValue("system.data.consistency.check.finished", false);
    }

    private void finishDataConsistencyCheck() throws SettingServiceException {
        settingsService.setValue("system.data.consistency.check.finished", Boolean.TRUE.toString());
    }

    /**
     * Marks the check finished before starting it, so a repeated call returns at once. If starting
     * fails, the flag is reset to false so the check can be requested again, and the original
     * error is wrapped and thrown.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    @Override
    public void runDataConsistencyCheck(boolean automatic) throws JobManagementException {
        try {
            if (isDataConsistencyCheckFinished()) {
                return;
            }
            finishDataConsistencyCheck();
            jobService.runDataConsistencyCheck(automatic);
        } catch (Throwable e) {
            try {
                settingsService.setValue("system.data.consistency.check.finished", Boolean.FALSE.toString());
            } catch (SettingServiceException ex) {
                ex.printStackTrace();
            }
            throw new JobManagementException(e);
        }
    }

    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableDataConsistencyCheck(authentication, #id)")
    @Override
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException {
        // Resolved outside the try; only JobServiceException from the service call is wrapped
        // here.
        Job job = getJobInternal(id);
        try {
            return jobService.enableDataConsistencyCheck(job);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_EXPERT_SETTINGS"})
    @Override
    public void startExpiredJobHistoryCleanup() throws JobManagementException {
        try {
            jobService.startExpiredJobHistoryCleanup();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * The alarm count is the number of undismissed events whose source is JOB, JOB_EXECUTION or
     * RANSOMWARE_SCAN and whose job id is in the request's list. The run counters come separately
     * from the latest execution status of the request's group.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_JOB"})
    @Override
    public JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException {
        try {
            List<Integer> jobSources = new ArrayList<>();
            // Event sources are filtered by enum ordinal, so the list holds the ordinals of the
            // three sources.
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB.ordinal());
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB_EXECUTION.ordinal());
            jobSources.add(ApiConstants.EVENT_SOURCE.RANSOMWARE_SCAN.ordinal());

            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create(EventFilter.SOURCE.getField(), FilterCriterion.TYPE.IN, jobSources));
            cris.add(FilterCriterion.create(EventFilter.DISMISSED.getField(), FilterCriterion.TYPE.EQ, false));
            cris.add(FilterCriterion.create(EventFilter.JOBID.getField(), FilterCriterion.TYPE.IN, request.getJobIds()));
            int issueAlarmCount = gr.getInstanceCount(Event.class, Filter.create(cris));
            final JobStatisticResponse response = toJobStatisticResponse(jobService.getLatestExecutionStatus(request.getGroupId()));
            return response.setIssueAlarmCount(issueAlarmCount);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    /**
     * The job must exist; the priority value is passed to jobService unchecked.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobOptions(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_PRIORITY, value = true)
    @Override
    public void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        Job job = this.getJobInternal(dto.getJobId());
        try {
            jobService.saveJobPriority(job, dto.getJobPriority());
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * A null scheduleId means all schedules of the job are checked. A job with no schedules gets
     * an empty blocking list without calling jobSchedulePropertiesService.
     */
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #jobId)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public OperationCheckResponseDto canRemoveSchedule(Long jobId, Long scheduleId) throws JobManagementException {
        ValidationUtils.assertValidId(jobId, "common.error.valid.id", "jobId");
        Job job = getJobInternal(jobId);
        List<Long> scheduleIds = new ArrayList<>();
        if (scheduleId == null) {
            scheduleIds = job.getJobSchedules().stream().map(JobScheduleProperties::getId).collect(Collectors.toList());
        } else {
            scheduleIds.add(scheduleId);
        }
        try {
            if (CollectionUtils.isNullOrEmpty(scheduleIds)) {
                return dtoHelperService.create(Collections.emptyList(), job);
            } else {
                CanRemoveScheduleResponse canRemoveResponse = jobSchedulePropertiesService.canRemove(scheduleIds);
                return dtoHelperService.create(canRemoveResponse.getBlockingJobs(), job);
            }
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * A savepoint counts as a success when its password state is NOT_AVAILABLE and the encryption
     * options service reports the password id as matching; anything else counts as failed. For
     * example, three ids with one match give counts 1 and 2. A missing savepoint or an unresolved
     * encryption state aborts the whole check.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public CheckCorrectSavepointPasswordResponseDto checkCorrectSavepointPassword(CheckCorrectSavepointPasswordRequestDto request)
        throws JobManagementException {
        ValidationUtils.assertNotEmpty(request.getSavepointIds(), "common.error.empty.value", "savepointIds");
        ValidationUtils.assertNotNull(request.getPasswordId(), "common.error.empty.value", "passwordId");
        try {
            Long passwordId = request.getPasswordId();
            int successCount = 0;
            int failedCount = 0;
            List<SavepointDto> successSavepoints = new ArrayList<>();
            for (Long spId : request.getSavepointIds()) {
                Savepoint savepoint = gr.get(Savepoint.class, spId);
                ValidationUtils.assertNotNull(savepoint, "common.error.empty.value", spId);
                CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(savepoint);
                // This JobManagementException is rethrown as it is by the first catch, while other
                // exceptions are wrapped by the second.
                if (!encryptionStateResponse.isStateResolved()) {
                    throw new JobManagementException(Lang.get("services.job.savepoint.encryption.state.unresolved", savepoint.getUuid()));
                }
                Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState =
                    encryptionStateResponse.getEncryptionState();
                if (RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE.equals(encryptionState.getTwo())
                    && savepointEncryptionOptionsService.isMatchedPasswordSavepoint(savepoint, passwordId)) {
                    successSavepoints.add(toSavepointDto(savepoint));
                    successCount++;
                } else {
                    failedCount++;
                }
            }
            return new CheckCorrectSavepointPasswordResponseDto(successCount, failedCount, successSavepoints);
        } catch (JobManagementException e) {
            throw e;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Summarizes encryption for a set of savepoints. The password counts as valid only while every
     * savepoint reports AVAILABLE. KMS details come only from savepoints whose metadata carries an
     * account uuid. Both account flags are reported false when no savepoint uses KMS. With null
     * spIds only the settings are read, and the password counts as valid.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_CREDENTIALS")
    @Override
    public VerifyEncryptionSettingResponseDto verifyEncryptionSetting(Long[] spIds) throws JobManagementException {
        VerifyEncryptionSettingResponseDto response = new VerifyEncryptionSettingResponseDto();
        try {
            response.setEnabledKmsSetting(settingsService.getBooleanValue("user.manage.using.backup.encryption", false));
            boolean isValidAwsAccount = true;
            boolean foundAwsAccount = true;
            boolean isValidPassword = true;
            String awsAccountUuid = null;
            boolean hasKmsEncryption = false;
            if (spIds != null) {
                for (Long id : spIds) {
                    Savepoint savepoint = gr.get(Savepoint.class, id);
                    ValidationUtils.assertNotNull(savepoint, "common.error.empty.value", id);
                    BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.convertSavepointMetadata(savepoint, false);
                    //check is valid savepoint password
                    Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState =
                        backupObjectService.getSavepointEncryptionState(savepoint).getEncryptionState();
                    // Once one savepoint's password is not AVAILABLE, later savepoints cannot set
                    // the flag back to true.
                    if (isValidPassword) {
                        isValidPassword = RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE.equals(encryptionState.getTwo());
                    }
                    if (encryptionInfo.getAccountUuid() != null) {
                        hasKmsEncryption = true;
                        // The account uuid is stored Base64-encoded in the metadata and is decoded
                        // to text before the lookup.
                        final String currentAwsAccountUuid = new String(Base64.decodeBase64(encryptionInfo.getAccountUuid()));
                        // The first account uuid found is the one reported in the response.
                        if (awsAccountUuid == null) {
                            awsAccountUuid = currentAwsAccountUuid;
                        } else if (!awsAccountUuid.equals(currentAwsAccountUuid)) {
                            // distinct accounts are tolerated; the first one is reported
                        }
                        List<AwsDiscoveryItem> diList = awsDiscoveryItemService.getDiscoveryItemByAccountId(currentAwsAccountUuid);
                        // An account with no discovery items clears foundAwsAccount. An account
                        // whose discovery items are all inaccessible clears isValidAwsAccount; one
                        // accessible item is enough.
                        if (!diList.isEmpty()) {
                            boolean currentAccountAccessible = false;
                            for (AwsDiscoveryItem di : diList) {
                                if (di.isAccessible()) {
                                    currentAccountAccessible = true;
                                    break;
                                }
                            }
                            if (!currentAccountAccessible) {
                                isValidAwsAccount = false;
                            }
                        } else {
                            foundAwsAccount = false;
                        }
                    }
                }
            }
            response
                .setValidPassword(isValidPassword)
                .setUsedKms(hasKmsEncryption)
                .setFoundAwsAccount(hasKmsEncryption && foundAwsAccount)
                .setValidAwsAccount(hasKmsEncryption && isValidAwsAccount)
                .setAwsAccountUuid(awsAccountUuid)
                .setShouldIgnoreEncryptionWarning(
                    settingsService.getBooleanValue("user.manage.backup.encryption.ignore.warning", false));
            return response;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Walks each source and stops at the first decisive savepoint. A missing backup object returns
     * (false, false, true) at once. A corrupted savepoint returns with the third flag false. An
     * encrypted savepoint that needs a password returns with the first flag true. The second flag
     * carries ransomware infections seen so far. If no source decides, the first flag reports
     * whether any encrypted savepoint was seen.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public CheckAllValidSavepointResponseDto checkAllValidSavepoint(SourceRequestDto sourceDto) throws JobManagementException {
        try {
            int encryptedSavepointCount = 0;
            boolean isInfected = false;
            for (SourceRequestDto.SourceDto sourceObjectDto : sourceDto.getSourceList()) {
                String sourceVid = sourceObjectDto.getSourceVid();
                String savepointVid = sourceObjectDto.getSavepointVid();
                Savepoint spToCheck = null;
                Pair<String, Long> sourceVidInfo = InventoryTypeService.fromVid(sourceVid);
                Pair<String, Long> savepointVidInfo = InventoryTypeService.fromVid(savepointVid);
                // The savepoint is taken from the explicit savepoint vid first; otherwise it is
                // the last savepoint of a backup object or VM source. Sources that yield none are
                // skipped.
                if (savepointVidInfo != null) {
                    spToCheck = gr.get(Savepoint.class, savepointVidInfo.getTwo());
                } else if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(sourceVidInfo.getOne())) {
                    final boolean boExists = InventoryUtils.exists(gr, sourceVid);
                    if (!boExists) {
                        return new CheckAllValidSavepointResponseDto(false, false, true);
                    }
                    final BackupObject bo = (BackupObject) InventoryUtils.getExisting(gr, sourceVid);
                    spToCheck = bo.getLastSavepoint();
                } else if (InventoryTypeService.isVm(sourceVid)) {
                    final VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
                    spToCheck = vm.getLastSavepoint();
                }

                if (spToCheck == null) {
                    continue;
                }

                // Infection is recorded before the corruption check, so an early return still
                // reports infections found up to and including this savepoint.
                SavepointRansomwareScan.SCAN_STATUS scanStatus = savepointService.determineSavepointRansomwareScanStatus(spToCheck);
                if (SavepointRansomwareScan.SCAN_STATUS.INFECTED.equals(scanStatus)) {
                    isInfected = true;
                }

                boolean isSpCorrupted = savepointService.isSpCorrupted(spToCheck);
                if (isSpCorrupted) {
                    return new CheckAllValidSavepointResponseDto(false, isInfected, false);
                }

                // Unencrypted savepoints need no password check and do not count toward
                // encryptedSavepointCount.
                boolean isEncrypted = savepointEncryptionOptionsService.isEncrypted(spToCheck);
                if (!isEncrypted) {
                    continue;
                }

                //check is valid savepoint password
                encryptedSavepointCount++;
                Pair<Boolean, Boolean> savepointState = savepointEncryptionOptionsService.verifySavepointEncryptionMetadata(spToCheck);
                boolean isNecessaryEncryptionPassword = savepointState.getTwo();
                // Only the second value of the returned pair, whether a password is needed, is
                // used here.
                if (isNecessaryEncryptionPassword) {
                    return new CheckAllValidSavepointResponseDto(true, isInfected, false);
                }
            }
            return new CheckAllValidSavepointResponseDto(encryptedSavepointCount > 0, isInfected, true);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Reports two flags for the editor: whether the job has no retention settings recorded from
     * its last run, and whether the retention settings changed since that run.
     */
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    @Override
    public JobLastRunRetentionSettingsInfo getJobLastRunRetentionSettingsInfo(Long id) throws JobManagementException {
        try {
            Job job = gr.get(Job.class, id);
            boolean notHaveLastRunRetentionSettingInformation = !jobService.hasLastRunSavepointRetentionSettingInfo(job);
            boolean hasChangedSavepointRetentionSettingSinceLastRun = job.getHasChangedSavepointRetentionSettingSinceLastRun();
            return new JobLastRunRetentionSettingsInfo(notHaveLastRunRetentionSettingInformation, hasChangedSavepointRetentionSettingSinceLastRun);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Shared job lookup. A null id and an id with no job both fail the not-null assertion, and
     * that failure, like any lookup error, is wrapped in JobManagementException.
     */
    private Job getJobInternal(Long id) throws JobManagementException {
        try {
            Job job = id != null ? this.gr.get(Job.class, id) : null;
            ValidationUtils.assertNotNull(job, "common.no.item");
            return job;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Same pattern as getJobInternal, for groups.
     */
    private Group getGroup(Long id) throws JobManagementException {
        try {
            Group group = id != null ? this.gr.get(Group.class, id) : null;
            ValidationUtils.assertNotNull(group, "common.no.item");
            return group;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Same pattern as getJobInternal, for site-recovery actions.
     */
    private SiteRecoveryAction getAction(Long id) throws JobManagementException {
        try {
            SiteRecoveryAction action = id != null ? this.gr.get(SiteRecoveryAction.class, id) : null;
            ValidationUtils.assertNotNull(action, "common.no.item");
            return action;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Links files uploaded with the current remote call to site-recovery email actions. Each
     * file's upload field name is the uuid of the action it belongs to. Files are grouped by that
     * uuid and set as the files of the matching action's email details. For example, two files
     * under field u1 and one under u2 give action u1 two files and action u2 one.
     */
    private void processUploadedFilesForSiteRecovery(SiteRecoveryActionDto[] actions, List<BufferedInputStream> inputStreamList) throws IOException {
        List<UploadFileInfo> files = CallContext.getCallMetadata().getOriginalFiles();
        // Nothing is opened when there are no actions or no uploaded files.
        if (actions != null && files != null && files.size() > 0) {
            Map<String, List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo>> actionUuidAttachmentsMap = new HashMap<>();
            for (UploadFileInfo file : files) {
                String actionUuid = file.getFileUploadFieldName();
                // Every opened stream is added to inputStreamList, including those whose field
                // name matches no action, so the caller can close them all.
                final BufferedInputStream inputStream = new BufferedInputStream(file.getStream());
                if (!actionUuidAttachmentsMap.containsKey(actionUuid)) {
                    actionUuidAttachmentsMap.put(actionUuid, new ArrayList<>());
                }
                actionUuidAttachmentsMap.get(actionUuid).add(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo()
                    .setStream(inputStream)
                    .setOriginalName(file.getOriginalFilename()));
                inputStreamList.add(inputStream);
            }
            if (actionUuidAttachmentsMap.size() > 0) {
                for (SiteRecoveryActionDto actionDto : actions) {
                    if (actionUuidAttachmentsMap.containsKey(actionDto.getUuid())) {
                        actionDto.getSiteRecoverySendEmailActionDetails().setFiles(actionUuidAttachmentsMap.get(actionDto.getUuid()));
                    }
                }
            }
        }
    }


    /**
     * For each SEND_EMAIL action of the cloned job, reopens the stored attachments from the
     * site-recovery storage folder by file name. They are handed to the action as new uploads
     * under their original names. Each stream is added to inputStreamList for the caller to close.
     * Actions of other types are left unchanged.
     */
    private void processCloneFilesForSiteRecovery(SiteRecoveryActionDto[] actions,
                                                  List<BufferedInputStream> inputStreamList) throws StorageFolderServiceException, IOException {
        if (actions != null && actions.length > 0) {
            for (SiteRecoveryActionDto actionDto : actions) {
                if (actionDto.getType() == SiteRecoveryActionDto.TYPE.SEND_EMAIL) {
                    List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments = actionDto.getSiteRecoverySendEmailActionDetails().getAttachments();
                    File targetDir = storageFolderService.getFolder("site-recovery");
                    List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo> fileUploadInfoList = new ArrayList<>();
                    for (SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto : attachments) {
                        File target = new File(targetDir, attachmentDto.getFileName());
                        final BufferedInputStream input = new BufferedInputStream(new FileInputStream(target));
                        fileUploadInfoList.add(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo()
                            .setStream(input)
                            .setOriginalName(attachmentDto.getOriginalName()));
                        inputStreamList.add(input);
                        // cleared so the attachment is saved as a new entity for the cloned job
                        attachmentDto.setId(null);
                    }
                    actionDto.getSiteRecoverySendEmailActionDetails()
                        .setAttachments(attachments)
                        .setFiles(fileUploadInfoList);
                }
            }
        }
    }

    /**
     * Returns an allowed response when no target repository is at its cap. Otherwise it returns a
     * refusal whose message names the repository and the cap.
     */
    private CanCloneJobResponse checkCloneJobFiRepositoryCap(JobDto job) {
        // Do not allow to clone Job if associated Federated Repository exceed the capacity (50 members)
        final BackupRepository fullRepository = findFiJobRepositoryAtCapacity(job);
        return fullRepository == null
            ? new CanCloneJobResponse(true, null)
            : new CanCloneJobResponse(
            false,
            Lang.get("services.job.clone.fi.repo.cap.exceeded", fullRepository.getName(), FiJobRepositoryUtils.MAX_FI_JOB_BABY_REPOSITORY));
    }

    /**
     * Each distinct non-empty storage vid is checked once, using the result of the set's add as
     * the already-seen test. Only BackupRepository storages that support FiJobRepository are
     * counted. The first whose member count has reached MAX_FI_JOB_BABY_REPOSITORY is returned,
     * otherwise null.
     */
    private BackupRepository findFiJobRepositoryAtCapacity(JobDto job) {
        final Set<String> processedStorageVids = new HashSet<>();
        for (JobObjectDto jobObjectDto : job.getObjects()) {
            final String storageVid = jobObjectDto.getTargetStorageVid();

            if (!StringUtils.isEmpty(storageVid) && processedStorageVids.add(storageVid)) {
                final Identifiable storage = InventoryUtils.get(gr, storageVid);
                if (storage instanceof BackupRepository repository) {
                    if (repository.isSupportFiJobRepository()) {
                        if (getJobRepositoryCount(repository) >= FiJobRepositoryUtils.MAX_FI_JOB_BABY_REPOSITORY) {
                            return repository;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts repositories whose federatedRepositoryId equals this repository's id. For example, a
     * total of 4 gives 3, and a total of 0 stays 0 instead of becoming -1.
     */
    private int getJobRepositoryCount(BackupRepository repository) {
        final int totalMember =
            gr.getInstanceCount(BackupRepository.class, null, "federatedRepositoryId", repository.getId());
        // the count includes the original repository itself, so it is excluded with -1
        return totalMember > 0 ? totalMember - 1 : totalMember;
    }

    /**
     * Runs right before the save request is built and changes the DTO in two ways. The KMS key is
     * cleared when the backup encryption setting is off. For a new job, the previous encryption
     * mode and password id are set to the current ones, so both pairs start out equal.
     */
    private void checkEncryptionSettingBeforeSave(JobDto jobDto) {
        final JobOptionsDto jobOptionsDto = jobDto.getOptions();
        Boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
        if (!isUsedEncryptionService) {
            jobOptionsDto.setKmsKey(null);
        }
        final boolean isNew = jobDto.getId() == null;
        if (isNew) {
            jobOptionsDto.setPreviousBackupEncryptionMode(jobOptionsDto.getBackupEncryptionMode());
            jobOptionsDto.setPreviousEncryptionPasswordId(jobOptionsDto.getEncryptionPasswordId());
        }
    }

    /**
     * Builds the view and editing DTO. It converts the job, attaches the caller's lock uuid and
     * running-edit flag, and marks whether the job offends the license. The current execution id
     * is recorded only when one exists, and the merge slot is copied. The unchecked cast lets
     * callers receive the JobDto subtype they expect.
     */
    private <T extends JobDto> T toDto(Job job, String lockUuid, boolean isEditRunningJob)
        throws LicensingJobStatusServiceException, JobServiceException {
        final JobDto dto = jobDtoConversionService.create(job);
        dto.setLockUuid(lockUuid);
        dto.setViolatesLicense(this.licensingService.isOffending(job));
        dto.setEditRunningJob(isEditRunningJob);
        Long jobExecutionId = jobService.getCurrentJobExecutionId(job);
        if (jobExecutionId != null) {
            dto.setCurrentJobExecutionId(jobExecutionId);
        }
        dto.setMergeJobSlot(job.getMergeJobSlot());
        return (T) dto;
    }

    /**
     * A job counts as being edited when it holds an exclusive lock with reason EDIT. A RUN-only
     * lock leaves the flag false.
     */
    private MergeJobDto toMergeJobDto(Job job) throws JobServiceException, JobSummaryServiceException {
        final LockedStatus lockedStatus = lockService.getLockedStatus(job);
        final boolean isEditingJob = lockedStatus.isExclusive()
            && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.EDIT);
        return new MergeJobDto()
            .setId(job.getId())
            .setName(job.getName())
            .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
            .setMergeJobSlot(job.getMergeJobSlot())
            .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType()))
            .setFromBackup(jobService.isReplicationFromBackup(job))
            .setEditingJob(isEditingJob)
            .setStorages(jobSummaryService.createStoragesInfoForJob(job))
            .setUsingBackupEncryption(job.getJobOptions().isUseBackupEncryption());
    }


    /**
     * Copies the execution counters one to one; the total is the count of available jobs.
     */
    private JobStatisticResponse toJobStatisticResponse(JobExecutionInfo info) {
        return new JobStatisticResponse()
            .setTotalJob(info.getTotalAvailableJob())
            .setRunningCount(info.getRunningCount())
            .setFailCount(info.getFailCount())
            .setStopCount(info.getStopCount())
            .setSuccessCount(info.getSuccessCount())
            .setSkippedCount(info.getSkippedCount());
    }

    private Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();
        final Collection<LockingConstants.LOCK_REASON> lockReasons = locked
            ? lockedStatus.getLockReasons()
            : Collections.emptySet();

        return lockReasons.stream()
            .map((item) -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
            .collect(Collectors.toSet());
    }

    /**
     * The filter relies on Set.add returning false for a repeat, so only second and later
     * occurrences reach the result. For example, positions [1, 2, 2, 3, 3, 3] report {2, 3}. Null
     * positions are tracked too, so two schedules without a position count as duplicates.
     */
    private void assertNotDuplicatedSchedulePosition(ScheduleDto[] schedules) throws JobManagementException {
        if (schedules != null && schedules.length > 0) {
            Set<Integer> positions = new HashSet<>();
            Set<Integer> duplicatedPositions =
                Arrays.stream(schedules)
                    .filter(s -> !positions.add(s.getPosition()))
                    .map(ScheduleDto::getPosition)
                    .collect(Collectors.toSet());
            if (!duplicatedPositions.isEmpty()) {
                throw new JobManagementException(Lang.get("services.job.duplicated.schedule.positions", CollectionUtils.toString(duplicatedPositions)));
            }
        }
    }

    /**
     * Only ScheduleIntervalOutOfRangeException and RepositoryNotReadyException, found as the root
     * cause, have their message used as the exception message. Anything else is wrapped whole. The
     * original exception stays the cause in both cases.
     */
    private JobManagementException toJobManagementException(Exception e) {
        //
        // we will not expose internal error instead we will extract only exceptions that make sense to come out.
        //
        Throwable rootCause = Utils.getRootCause(e);
        return !((rootCause instanceof ScheduleIntervalOutOfRangeException)
            || (rootCause instanceof RepositoryNotReadyException)
        )
            ? new JobManagementException(e)
            : new JobManagementException(rootCause.getMessage(), e);
    }


    /**
     * Null schedules and explicitly disabled ones are skipped, and a null enabled flag counts as
     * enabled. Period-based schedules need an every type and an every of at least 1.
     * Recurrence-based ones only reject an every below 1. Which kind applies is decided by
     * DtoHelperService.
     */
    void assertScheduleEveryIsUsable(ScheduleDto[] schedules) throws JobManagementException {
        if (schedules == null) {
            return;
        }
        for (ScheduleDto schedule : schedules) {
            if (schedule == null || Boolean.FALSE.equals(schedule.getEnabled())) {
                continue;
            }
            if (DtoHelperService.usesSchedulePeriod(schedule)) {
                assertSchedulePeriodIsUsable(schedule);
            } else if (DtoHelperService.usesRecurrenceMultiplier(schedule)) {
                assertRecurrenceMultiplierIsPositive(schedule);
            }
            // other schedules pass through unchecked
        }
    }

    /**
     * A missing every type throws before conversion. Any every of 1 or more passes, while null, 0
     * or a negative value throws. The message names the every type and the range from 1 to
     * ScheduleUtils.maxEveryFor for that type; for example, every 0 throws.
     */
    private void assertSchedulePeriodIsUsable(ScheduleDto schedule) throws JobManagementException {
        if (schedule.getEveryType() == null) {
            throw new JobManagementException(Lang.get("services.job.schedule.every.type.missing"));
        }
        ScheduleConstants.EveryType everyType = DtoHelperService.convertTo(ScheduleConstants.EveryType.class, schedule.getEveryType());
        Integer every = schedule.getEvery();
        if (every != null && every >= 1) {
            return;
        }
        throw new JobManagementException(
            Lang.get("services.job.schedule.every.not.in.range",
                String.valueOf(every), everyType, 1, ScheduleUtils.maxEveryFor(everyType)
            )
        );
    }

    /**
     * Unlike the period check, a null every passes here; only values below 1, such as 0 or -2,
     * throw.
     */
    private void assertRecurrenceMultiplierIsPositive(ScheduleDto schedule) throws JobManagementException {
        Integer every = schedule.getEvery();
        if (every != null && every < 1) {
            throw new JobManagementException(
                Lang.get("services.job.schedule.every.not.positive", String.valueOf(every), 1)
            );
        }
    }

    /**
     * With schedule retention on, any schedule carrying a legacy type is rejected, and the message
     * names that type. With it off, or with no schedules, nothing is checked.
     */
    private void assertNoLegacyScheduleTypeWithScheduleRetention(boolean isScheduleRetention, ScheduleDto[] schedules) throws JobManagementException {
        if (!isScheduleRetention || schedules == null) {
            return;
        }
        for (ScheduleDto schedule : schedules) {
            if (schedule.getType() != null) {
                throw new JobManagementException(Lang.get("services.job.legacy.schedule.type.with.schedule.retention", schedule.getType()));
            }
        }
    }
    /**
     * The timeout is always given in seconds, and the type only picks the allowed range: MINUTE
     * needs 60 to 3600 and HOUR needs 3600 to 86400. For example, 30 seconds with MINUTE fails.
     * Other types are not range-checked. isPreMode only chooses the parameter name in the error.
     */
    private void validateJobOptionScriptTimeout(long timeoutInSeconds,
                                                ApiConstants.SCRIPT_TIMEOUT_TYPE timeoutType, boolean isPreMode) {
        String parameter = isPreMode ? "options.preScriptTimeoutInSecs" : "options.postScriptTimeoutInSecs";
        if (ApiConstants.SCRIPT_TIMEOUT_TYPE.MINUTE == timeoutType) {
            ValidationUtils.assertInRange(timeoutInSeconds, 60L, 3600L, "common.error.not.in.valid.range",
                parameter);
        } else if (ApiConstants.SCRIPT_TIMEOUT_TYPE.HOUR == timeoutType) {
            ValidationUtils.assertInRange(timeoutInSeconds, 3600L, 86400L, "common.error.not.in.valid.range",
                parameter);
        }
    }

    /**
     * Skips validation when no run settings type is set, or when no target of the job uses
     * full-backup run settings.
     */
    private void validateFullBackupRunSettings(JobDto jobDto) {
        if (jobDto.getOptions().getFullBackupRunSettingsType() == null) {
            return;
        }
        if (consumesFullBackupRunSettings(jobDto)) {
            assertFullBackupRunSettingsComplete(jobDto.getOptions());
        }
    }

    /**
     * True for tape targets, and for jobs where any object's target storage is a BackupRepository
     * with incremental-with-full-backup set. Null objects and null storage vids are skipped.
     */
    private boolean consumesFullBackupRunSettings(JobDto jobDto) {
        final ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType = jobDto.getTargetStorageType();
        if (ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE == targetStorageType) {
            return true;
        }
        if (jobDto.getObjects() == null) {
            return false;
        }
        for (JobObjectDto joDto : jobDto.getObjects()) {
            if (joDto != null && joDto.getTargetStorageVid() != null) {
                final Identifiable targetStorage = InventoryUtils.get(gr, joDto.getTargetStorageVid());
                if (targetStorage instanceof BackupRepository) {
                    if (((BackupRepository) targetStorage).isIncrementalWithFullBackup()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the field that matches the run settings type is checked. Types that require a day of
     * week need 1 to 7, DAY needs a day of month from 0 to 31, and EVERY_JOB_RUNS needs 1 to 100.
     * A null converted type passes. The type appears in the parameter name, so the error shows
     * which setting failed.
     */
    void assertFullBackupRunSettingsComplete(JobOptionsDto jobOptionsDto) {
        final JobOptions.RUN_SETTINGS_TYPE runSettingsType =
            DtoHelperService.convertTo(JobOptions.RUN_SETTINGS_TYPE.class, jobOptionsDto.getFullBackupRunSettingsType());
        if (runSettingsType == null) {
            return;
        }
        if (runSettingsType.requiresDayOfWeek()) {
            ValidationUtils.assertInRange(jobOptionsDto.getFullBackupDayOfWeek(), 1, 7,
                "common.error.not.in.valid.range", "options.fullBackupDayOfWeek (" + runSettingsType + ")"
            );
        } else if (JobOptions.RUN_SETTINGS_TYPE.DAY == runSettingsType) {
            ValidationUtils.assertInRange(jobOptionsDto.getFullBackupDayOfMonth(), 0, 31,
                "common.error.not.in.valid.range", "options.fullBackupDayOfMonth (" + runSettingsType + ")"
            );
        } else if (JobOptions.RUN_SETTINGS_TYPE.EVERY_JOB_RUNS == runSettingsType) {
            ValidationUtils.assertInRange(jobOptionsDto.getFullBackupEveryJobRuns(), 1, 100,
                "common.error.not.in.valid.range", "options.fullBackupEveryJobRuns (" + runSettingsType + ")"
            );
        }
    }

    /**
     * Builds the savepoint DTO returned in password-check results; the checked value is sent in
     * its String.valueOf form.
     */
    private SavepointDto toSavepointDto(Savepoint sp) {
        return new SavepointDto()
            .setId(sp.getId())
            .setUuid(sp.getUuid())
            .setName(sp.getName())
            .setCheckedDate(String.valueOf(sp.getChecked()))
            .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
            .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
            .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
            .setExpired(sp.getExpirationDate())
            .setUseJobRetention(sp.getUseJobRetention())
            .setDescription(sp.getDescription())
            .setConsumed(sp.getConsumed())
            .setOriginalId(sp.getOriginalId())
            .setScheduleName(sp.getScheduleName());
    }

    /**
     * Rewrites each schedule's month in place with DtoHelperService.resolveScheduleMonth and
     * returns the same DTO. Null DTOs, null schedule arrays and null entries are left as they are.
     * getJobForEditing applies it to save-slot content before returning it to the editor.
     */
    static JobDto normalizeScheduleMonths(@N JobDto dto) {
        if (dto == null || dto.getSchedules() == null) {
            return dto;
        }
        for (ScheduleDto schedule : dto.getSchedules()) {
            if (schedule != null) {
                schedule.setMonth(DtoHelperService.resolveScheduleMonth(schedule));
            }
        }
        return dto;
    }
}
