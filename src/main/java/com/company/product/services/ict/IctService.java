/*
 * Runs checks on jobs, source objects, monitorings and ransomware exclusion items by delegating
 * each check to the integration registered for the relevant hypervisor type. An all-jobs run works
 * out from the request's reason which job types are affected, queries those jobs through the
 * resolver with an optional hvType filter plus extra queries, and then runs each job
 * synchronously. It totals the modifications applied and the failures. Job, all-jobs and
 * monitoring runs share the lock that tenantLocks returns and give up when it is busy. Ransomware
 * runs serialize on a static monitor instead. Every failure reaching a caller is wrapped in
 * IctServiceException.
 */
package com.company.product.services.ict;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnAllJobsResponse;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctJobRunChangeTracker;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IctService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;
    @Autowired
    private IctJobRunChangeTracker ictJobRunChangeTracker;

    /**
     * Each value chooses a set of job types in getAffectedJobTypes. A reason with no case there
     * makes an all-jobs run fail with FeatureNotSupportedException.
     */
    public enum REASON {
        AFTER_HYPERVISOR_DISCOVERY,
        AFTER_REPOSITORY_DISCOVERY,
        AFTER_JOB_GROUP_CHANGE,
        JOB_RUN,
        AFTER_REPLICATION_JOB_RUN,
        AFTER_BACKUP_JOB_RUN,
        AFTER_FILE_LEVEL_BACKUP_JOB_RUN,
        AFTER_BACKUP_COPY_JOB_RUN,
        AFTER_REPLICA_FAILOVER_JOB_RUN,
        AFTER_SITE_RECOVERY_RUN,
        AFTER_REPLICA_FAILBACK_JOB_RUN,
        AFTER_CREATED_BACKUP_OBJECT,
        AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE
    }

    /**
     * This is one monitor for the whole class, so ransomware exclusion runs from any tenant wait
     * for each other rather than being skipped.
     */
    private static final Object LOCK = new Object();

    /**
     * The lock is created lazily through initialValue the first time get is called in a new
     * TenantLocal context.
     */
    private final TenantLocal<ReentrantLock> tenantLocks = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    /**
     * An async request returns at once with only the queued flag set. The counts from the queued
     * run are not reported back, and its errors are only logged.
     */
    public RunIctOnAllJobsResponse runIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        if (request.isAsync()) {
            String name = Lang.get("services.ict.all.job.task", new Object[]{request.getReason()});
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    doRunIctOnAllJobs(request);
                } catch (IctServiceException e) {
                    alerter.error(e);
                }

            });
            return (new RunIctOnAllJobsResponse()).setAsyncQueued(true);
        } else {
            return this.doRunIctOnAllJobs(request);
        }
    }

    /**
     * Async runs return 0 because no count is known when the task is queued.
     */
    private int runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        if (request.isAsync()) {
            String name = Lang.get("services.ict.job.task", new Object[]{request.getReason()});
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    doRunIctOnJob(request);
                } catch (IctServiceException e) {
                    alerter.error(e);
                }

            });
            return 0;
        } else {
            return doRunIctOnJob(request);
        }
    }

    /**
     * This check takes no lock. The integration is chosen from the hypervisor type of the source
     * object's parent, and any failure, including an unknown type, is wrapped in
     * IctServiceException.
     */
    public RunIctOnSourceObjectResponse runIctOnSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            alerter.l7info(
                    ictOperationUtilityService.createLogPrefixOptions(request.getSourceObjectParent()),
                    "services.ict.so.start",
                    new Object[]{request.getReason(), request.isIgnoreParentEntityStateDuringIct()}
            );

            CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(request.getSourceObjectParent());
            IctServiceIntegration strategy = integrationLocatorService.getIntegrations(IctServiceIntegration.class)
                    .get(hvType);

            if (strategy == null) {
                throw new FeatureNotSupportedException("Unknown source type");
            }

            return strategy.validateSourceObject(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    private RunIctOnAllJobsResponse doRunIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        RunIctOnAllJobsResponse result = new RunIctOnAllJobsResponse();
        ReentrantLock lock = tenantLocks.get();
        // tryLock does not wait: if another run holds the lock, this request is reported as
        // skipped with concurrentIctSkip and does nothing else.
        if (!lock.tryLock()) {
            alerter.l7info("services.ict.all.jobs.concurrent.skip", new Object[]{ request.getReason() });

            return result.setConcurrentIctSkip(true);
        }

        try {
            List<Job.TYPE> affectedJobTypes = getAffectedJobTypes(request);

            Object[] bcjFilter = null;
            Object[] vmwareToProxmoxRecoveryFilter = null;
            Object[] filter;
            List<CommonConstants.HvType> hvTypes = request.getHvTypes();
            // With no hvTypes, all affected job types are queried for every hypervisor type in one
            // query.
            if (hvTypes.isEmpty()) {
                filter = new Object[]{
                        "type", affectedJobTypes
                };
            } else {
                // The type is removed from the list that feeds the hvType-filtered query. This
                // keeps BACKUP_COPY jobs from being fetched twice and makes them match whatever
                // their hvType.
                if (affectedJobTypes.contains(Job.TYPE.BACKUP_COPY)) {
                    // BACKUP_COPY jobs are queried separately, without the hvType filter
                    affectedJobTypes.remove(Job.TYPE.BACKUP_COPY);
                    bcjFilter = new Object[]{
                            "type", Job.TYPE.BACKUP_COPY
                    };
                }

                // Recovery job types already in the list are queried again with the fixed target
                // hvType when this source hvType is requested. For example, hvTypes [VMWARE] with
                // RECOVERY_VMS adds a query for RECOVERY_VMS jobs whose hvType is PROXMOX.
                if (hvTypes.contains(CommonConstants.HvType.VMWARE)) {
                    List<Job.TYPE> vmwareToProxmoxRecoveryTypes = new ArrayList<>();
                    if (affectedJobTypes.contains(Job.TYPE.RECOVERY_VMS)) {
                        vmwareToProxmoxRecoveryTypes.add(Job.TYPE.RECOVERY_VMS);
                    }

                    if (affectedJobTypes.contains(Job.TYPE.RECOVERY_VMS_FROM_TAPE)) {
                        vmwareToProxmoxRecoveryTypes.add(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
                    }

                    if (!vmwareToProxmoxRecoveryTypes.isEmpty()) {
                        vmwareToProxmoxRecoveryFilter = new Object[] {
                                "type", vmwareToProxmoxRecoveryTypes,
                                "hvType", Arrays.asList(CommonConstants.HvType.PROXMOX)
                        };
                    }
                }

                filter = new Object[]{
                        "type", affectedJobTypes,
                        "hvType", hvTypes
                };
            }

            // The extra results are appended to this list, so it must be modifiable. A job matched
            // by more than one query appears once per match.
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, filter);
            if (bcjFilter != null) {
                List<Job> bcJobs = gr.getMultipleByAttribute(Job.class, null, bcjFilter);
                if (!bcJobs.isEmpty()) {
                    jobs.addAll(bcJobs);
                }
            }

            if (vmwareToProxmoxRecoveryFilter != null) {
                List<Job> vmwareToProxmoxRecoveryJobs = gr.getMultipleByAttribute(Job.class, null, vmwareToProxmoxRecoveryFilter);
                if (!CollectionUtils.isEmpty(vmwareToProxmoxRecoveryJobs)) {
                    jobs.addAll(vmwareToProxmoxRecoveryJobs);
                }
            }

            for (Job job : jobs) {
                // The stop check is made before each job, so a stop request lets the current job
                // finish and leaves the remaining ones unchecked.
                if (request.isStopped()) {
                    break;
                }

                if (canSkipIct(request.getReason(), job)) {
                    continue;
                }

                try {
                    // Each job is run with async false, so runIctOnJob returns its real count. The
                    // parent's stop listener is passed on so the job can also see a stop.
                    RunIctOnJobRequest jobRequest = (RunIctOnJobRequest) (new RunIctOnJobRequest(job, request.getReason(), false))
                            .setStopListener(request.getStopListener());
                    result.addAppliedModifications(runIctOnJob(jobRequest));
                    // The job request records whether its integration skipped it because of an
                    // apply lock. That skip is counted, not treated as a failure.
                    if (jobRequest.isSkippedDueToApplyLock()) {
                        result.incrementLockSkippedJobCount();
                    }
                } catch (Throwable t) {
                    result.incrementFailedJobCount();
                    alerter.l7error("services.ict.job.failed", new Object[]{
                            job.getName(),
                            Utils.getDescription(t)
                    });
                    alerter.error(t);
                }
            }

            // The total applied modifications are reported once, after all jobs, including when a
            // stop ended the loop early.
            ictJobRunChangeTracker.reportApplied(result.getAppliedModificationCount());
            return result;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This only returns true after a backup job run, for replication and real-time replication
     * jobs. The one-element array lets the read callback set the result from inside the lambda.
     */
    private boolean canSkipIct(REASON reason, Job job) throws Exception {
        boolean[] skipIct = {false};
        if (REASON.AFTER_BACKUP_JOB_RUN.equals(reason)) {
            if (Job.TYPE.REPLICATION.equals(job.getType()) || Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
                gr.read(() -> {
                    // The job is reattached inside the read so its object list can be loaded
                    // there.
                    Job localJob = gr.reattach(job);
                    List<JobObject> jobObjects = localJob.getObjects();
                    if (!CollectionUtils.isEmpty(jobObjects)) {
                        // Only the first job object decides the outcome. A job with no objects is
                        // never skipped.
                        JobObject jobObject = jobObjects.get(0);
                        String sourceVid = jobObject.getSourceVid();
                        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(sourceVid);
                        if (!InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
                            // replication jobs whose source is not a backup object are skipped
                            skipIct[0] = true;
                        }
                    }
                });
            }
        }
        return skipIct[0];
    }

    private int doRunIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ReentrantLock lock = tenantLocks.get();
        // ReentrantLock lets a synchronous call from doRunIctOnAllJobs on the same thread acquire
        // the lock it already holds. A queued async run finding the lock busy returns 0 without
        // running.
        if (!lock.tryLock()) {
            return 0;
        }

        try {
            Job job = request.getJob();

            alerter.l7info(
                    Options.prefixedBy(job),
                    "services.ict.job.start",
                    new Object[]{ request.getReason() }
            );

            IctServiceIntegration integration = integrationLocatorService.getIntegrations(IctServiceIntegration.class)
                    .get(job.getHvType());
            if (integration == null) {
                throw new FeatureNotSupportedException("unknown source hypervisor type: " + job.getHvType());
            }

            integration.runIctOnJob(request);
            // The count is read from the request, which the integration updates while it runs.
            return request.getAppliedModificationCount();
        } catch (Throwable t) {
            throw new IctServiceException(t);
        } finally {
            lock.unlock();
        }
    }

    private List<Job.TYPE> getAffectedJobTypes(RunIctOnAllJobsRequest request) {
        List<Job.TYPE> affectedJobTypes = new ArrayList<>();
        switch (request.getReason()) {
            case AFTER_HYPERVISOR_DISCOVERY:
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);
                break;
            case AFTER_REPOSITORY_DISCOVERY:
            case AFTER_BACKUP_JOB_RUN:
            case AFTER_BACKUP_COPY_JOB_RUN:
            case AFTER_CREATED_BACKUP_OBJECT:
                List<CommonConstants.HvType> hvTypes = request.getHvTypes();
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                // The loop breaks after the first supporting integration, so REPLICATION is added
                // once at most. Without hvTypes it is never added for these reasons.
                if (!hvTypes.isEmpty()) {
                    IntegrationHolder<IctServiceIntegration> ictIntegrations = integrationLocatorService.getIntegrations(IctServiceIntegration.class);
                    for (CommonConstants.HvType hvType : hvTypes) {
                        // add the replication if Ict integration strategy supports replication jobs created from backup jobs
                        IctServiceIntegration integration = ictIntegrations.get(hvType);
                        if (integration != null && integration.isReplicationFromBackupJobTypeSupported()) {
                            affectedJobTypes.add(Job.TYPE.REPLICATION);
                            break;
                        }
                    }
                }
                break;
            case AFTER_JOB_GROUP_CHANGE:
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            case JOB_RUN:
            case AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE:
                affectedJobTypes.add(Job.TYPE.BACKUP);
                affectedJobTypes.add(Job.TYPE.REPLICATION);
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                affectedJobTypes.add(Job.TYPE.RECOVERY_VMS);
                affectedJobTypes.add(Job.TYPE.FLASH_BOOT);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                affectedJobTypes.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.FILE_LEVEL);
                break;
            case AFTER_REPLICATION_JOB_RUN:
            case AFTER_REPLICA_FAILBACK_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REAL_TIME_REPLICATION);
                break;
            case AFTER_FILE_LEVEL_BACKUP_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.BACKUP_COPY);
                break;
            case AFTER_REPLICA_FAILOVER_JOB_RUN:
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            case AFTER_SITE_RECOVERY_RUN:
                affectedJobTypes.add(Job.TYPE.SITE_RECOVERY);
                affectedJobTypes.add(Job.TYPE.REPLICA_FAILBACK);
                break;
            // Reasons with no case, such as AFTER_REPLICA_FAILOVER_JOB_RUN's neighbours not listed
            // here, fail the run rather than affecting no jobs.
            default:
                throw new FeatureNotSupportedException();
        }

        return affectedJobTypes;
    }

    public void runIctOnMonitorings(RunIctOnMonitoringRequest request) throws IctServiceException {
        ReentrantLock lock = tenantLocks.get();
        // A busy lock makes this return silently, with nothing run and no log entry. An hvType
        // with no integration is ignored as well, unlike the other entry points.
        if (!lock.tryLock()) {
            return;
        }

        try {
            IctServiceIntegration integration = integrationLocatorService.getIntegrations(IctServiceIntegration.class)
                    .get(request.getHvType());
            if (integration != null) {
                integration.runIctOnMonitoring(request);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        } finally {
            lock.unlock();
        }
    }

    public void runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest request) throws IctServiceException {
        synchronized (LOCK) {
            try {
                CommonConstants.HvType hvType = request.getHvType();
                IctServiceIntegration integration = integrationLocatorService.getIntegrations(IctServiceIntegration.class)
                        .get(hvType);
                if (integration == null) {
                    throw new FeatureNotSupportedException("unknown source hypervisor type: " + hvType);
                }

                alerter.l7info("services.ict.ransomware.exclusion.start", new Object[]{
                        request.getReason()
                });
                // In async mode the monitor is released once the task is queued, so the queued
                // runs are not serialized by LOCK.
                if (request.isAsync()) {
                    String name = Lang.get("services.ict.ransomware.exclusion.task", new Object[]{request.getReason()});
                    taskExecutorService.queue(name, BasicAccountInfo.createSystem(), (factory) -> {
                        try {
                            integration.runIctOnRansomwareExclusionItems(request);
                        } catch (IctServiceException e) {
                            alerter.error(e);
                        }

                    });
                } else {
                    integration.runIctOnRansomwareExclusionItems(request);
                }
            } catch (Throwable t) {
                throw new IctServiceException(t);
            }
        }
    }
}
