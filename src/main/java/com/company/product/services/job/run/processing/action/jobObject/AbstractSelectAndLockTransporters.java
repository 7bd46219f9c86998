/*
 * Selects and locks a source and target transporter for one source object, then frees them in
 * cleanup and drops the pending load request in post-run. The main run reads the object's load
 * entry from ManageTransporterLoadState and counts the disks to process. It then calls the
 * subclass's selection service while the object gate is yielded, and stores the response as action
 * state. Cleanup reads that stored response to unlock the transporters, or removes the whole load
 * entry if there is none. The hasRunOnce flag and the two transporter ids stay on the instance
 * across repeated main runs, so a later run can ask to lock the same pair again.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Selects and locks the transporters to process one source object. When run again for the same object, it asks to
 * lock the previously selected transporters again.
 */

public abstract class AbstractSelectAndLockTransporters extends AbstractJobObjectAction
        implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    /**
     * Set in run's finally block, so a run that failed or returned early still counts. A repeat
     * request also needs both ids below to be non-null.
     */
    private boolean hasRunOnce = false;
    /**
     * Set only after a successful selection and never cleared, so they keep the ids from the most
     * recent success for a later repeat request.
     */
    protected Long sourceTransporterId = null;
    protected Long targetTransporterId = null;


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // An exception from here or anywhere else in this body reaches the catch below and
            // becomes a retryable failure.
            assertSupportedJob(job, getSupportedJobTypes());
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Throws if the load state is missing. If the state has no entry for this object's
            // vid, null is passed to the service as it is.
            LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);
            int diskLoad = getDiskLoad(job.getType(), sourceObject);

            // No disks to process
            if (diskLoad < 1) {
                // This early return still passes through finally, so hasRunOnce becomes true and
                // RUNNING is reported.
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
                return RunJobObjectActionResponse.failed().setReason(reason);
            }

            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // WAITING covers the possibly blocking selection below; the finally block always
            // resets the state to RUNNING, whether run succeeds, returns early or throws.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);

            // For example, if an earlier run locked source 5 and target 9, the next run asks again
            // for 5 and 9. That holds unless federated state wants another target repository or a
            // pending target choice, or a subclass marks source 5 as stale. In those cases a fresh
            // selection is made.
            boolean againRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null
                    && !changeTargetRepo
                    && !isSourceTransporterStale(jobObjectRunContext, sourceTransporterId);

            // Deferred so that the job's full source object list is loaded only if the service
            // asks for it.
            Supplier<List<? extends SourceObject>> sourceObjects = () -> jobService.getSourceObjects(job);

            TransporterDetectionResponse transporterDetectionResponse =
                    jobRunContext.getActionState(TransporterDetectionResponse.class);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            SelectAndLockTransportersResponse tlResult;

            //unblock object gate
            try (ObjectGateYield ignored = request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
                if (againRequest) {
                    tlResult = getService().selectAndLockTransportersAgain(
                            new SelectAndLockTransportersAgainRequest()
                                    .setSourceTransporterId(sourceTransporterId)
                                    .setTargetTransporterId(targetTransporterId)
                                    .setSrcInfo(jobObjectRunContext.getSrcInfo())
                                    .setSourceObject(sourceObject)
                                    .setSourceObjectsSupplier(sourceObjects)
                                    .setHvType(getHvType(job))
                                    .setLockSourceTransporter(lockSourceTransporter)
                                    .setLockTargetTransporter(lockTargetTransporter)
                                    .setDiskCount(diskLoad)
                                    .setTransporterDetectionResponse(transporterDetectionResponse)
                                    .setTransporterLoadResult(transporterLoadResult)
                                    .setJob(job)
                                    .setJobType(job.getType())
                                    .setActivity(activity)
                                    .setTargetStorageVid(targetStorageVid)
                                    .setStopListener(getStopListener()));
                } else {
                    tlResult = getService().selectAndLockTransporters(
                            new SelectAndLockTransportersRequest()
                                    .setSrcInfo(jobObjectRunContext.getSrcInfo())
                                    .setSourceObject(sourceObject)
                                    .setSourceObjectsSupplier(sourceObjects)
                                    .setHvType(getHvType(job))
                                    .setLockSourceTransporter(lockSourceTransporter)
                                    .setLockTargetTransporter(lockTargetTransporter)
                                    .setDiskCount(diskLoad)
                                    .setTransporterDetectionResponse(transporterDetectionResponse)
                                    .setTransporterLoadResult(transporterLoadResult)
                                    .setJob(job)
                                    .setJobType(job.getType())
                                    .setActivity(activity)
                                    .setTargetStorageVid(targetStorageVid)
                                    .setStopListener(getStopListener()));
                }
            }

            // When the response is both stopped and failed, stopped wins and the retry flag and
            // reason are not passed on.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    // The retry flag and throwable come from the service. The reason key includes
                    // the service's reason only when it gave one.
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setThrowable(tlResult.getThrowable())
                            .setReason(tlResult.getReason() != null ?
                                    Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason2", tlResult.getReason()) :
                                    Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // Kept so a later run of this instance can send a repeat request for the same pair.
            this.sourceTransporterId = tlResult.getSourceTransporter().getId();
            this.targetTransporterId = tlResult.getTargetTransporter().getId();

            // Stored so runCleanupAfterMainRun can find it and unlock the transporters; clearing
            // the federated pending flag lets a later run qualify for a repeat request.
            jobObjectRunContext.addActionState(tlResult);
            completeTargetTransporterSelection(jobObjectRunContext);

            // Reported only for a fresh selection; a repeat request asks for ids that an earlier
            // successful run already chose.
            if (!againRequest) {
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(),
                        tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable, including errors from the service, is logged and returned as a
            // retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    public MODE getCleanupMode() {
        // Cleanup runs even when run stored no lock response, which is why the cleanup below
        // handles a missing response.
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            SelectAndLockTransportersResponse tlResult = jobObjectRunContext.getActionState(
                    SelectAndLockTransportersResponse.class);

            // A missing response also follows a failed, stopped or throwing run. In those cases
            // the whole load entry is removed instead of unlocking.
            if (tlResult == null) { //could be that this vm does not have any disk.
                closeRequest(jobRunContext, sourceObject);
            } else {
                // Throws if the load state has gone, which ends in the catch as a retryable
                // failure.
                LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);
                getService().unlockTransporters(new UnlockTransportersRequest()
                        .setTransporterLoadResult(transporterLoadResult)
                        .setTransporterLockResponse(tlResult));
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Cancels any load request for this object that is still waiting, so it is not granted
            // after the object is done.
            removeRequest(jobRunContext, sourceObject);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Default is no locking; subclasses override per job type or source object.
     */
    protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    protected boolean isLockTargetTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    /**
     * The selection service that performs the actual select, repeat-select and unlock calls.
     */
    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    protected CommonConstants.HvType getHvType(Job job) {
        return job.getHvType();
    }

    /**
     * Silent no-op when there is no load state or no entry for this object's vid.
     */
    private void removeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState != null) {
            LoadResult loadResult =
                    transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            if (loadResult != null) {
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
        }
    }

    /**
     * Unlike removeRequest, this removes the load entry itself rather than cancelling a waiting
     * request. It also does nothing when the state or entry is missing.
     */
    private void closeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState != null) {
            LoadResult loadResult =
                    transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            if (loadResult != null) {
                RemoveTransporterLoadRequest request = new RemoveTransporterLoadRequest(loadResult.getRequestId());
                transporterService.removeTransporterLoad(request);
            }
        }
    }

    /**
     * Throws only when the load state is missing; an object without an entry gets null.
     */
    public LoadResult getTransporterLoadResult(JobRunContext jobRunContext, SourceObject sourceObject) throws JobRunnerException {
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
        }
        return transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
    }

    /**
     * FLASH_BOOT always counts one disk. Otherwise each non-skipped virtual disk mapping counts
     * once, and skipped disk vids are still recorded so they are not seen as new. Example: disk A
     * skipped plus a non-disk mapping give 0, so a backup goes on to count unmapped disks other
     * than A.
     */
    private int getDiskLoad(Job.TYPE jobType, SourceObject sourceObject) {
        int diskLoad;
        if (jobType == Job.TYPE.FLASH_BOOT) {
            diskLoad = 1;
        } else {
            diskLoad = 0;
            Set<String> mappedDiskVids = new HashSet<>();
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    mappedDiskVids.add(cm.getSourceVid());
                    if (!cm.isSkipped()) {
                        diskLoad += 1;
                    }
                }
            }

            // No mapped disk to process: for backups, count disks newly added to the source object,
            // unless new disks are to be skipped
            if (diskLoad < 1 && jobType == Job.TYPE.BACKUP) {
                diskLoad = getUnmappedDiskLoad(sourceObject, mappedDiskVids);
            }
        }
        return diskLoad;
    }

    /**
     * Counts disks of the current inventory VM that no mapping covers. It returns 0 for a non-VM,
     * on any error, or when new disks are to be skipped.
     */
    private int getUnmappedDiskLoad(SourceObject sourceObject, Set<String> mappedDiskVids) {
        try {
            int unmappedDisks = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // 1. Get the current source object details
                    Identifiable sourceItem = InventoryUtils.get(AbstractSelectAndLockTransporters.this.gr, sourceObject.getSourceVid());
                    // 2. Not Candidate : Processed to backup new disk
                    // 2.1 Source object should be candidate type
                    if (!(sourceItem instanceof VirtualMachine)) { // Do not validate if it is not a VM
                        return (T) Integer.valueOf(0);
                    }

                    // 3. Candidate : Process to backup new disk
                    // 3.1 Disk count should be positive (excluding deleted and Invalid disks)
                    VirtualMachine sourceVm = (VirtualMachine) sourceItem;
                    boolean sourceVmAccessible = sourceVm.isAccessible();
                    int count = 0;
                    // Example: an accessible VM with three disks, one not found, one invalid and
                    // one valid but unmapped, gives count 1. On an inaccessible VM a not-found
                    // disk still counts if it is valid.
                    for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
                        //skip vd if vm is accessible and vd not found,
                        // and also skip if vd is invalid
                        if ((sourceVmAccessible && vd.getCondition().isNotFound()) || !vd.isValid()) {
                            continue;
                        } else if (!mappedDiskVids.contains(InventoryTypeService.toVid(vd))) {
                            count++;
                        }
                    }
                    return (T) Integer.valueOf(count);
                }
            });

            // 4. Do we care about new additions
            if (unmappedDisks >= 1 && !ictOperationUtilityService.shouldSkipNewDisk()) {
                alerter.l7info("services.jobrunner.jo.action.vm.selecting.transporters.unmapped.disks", unmappedDisks);
                return unmappedDisks;
            }
        } catch (Throwable t) {
            // Errors are only logged, so an unreadable inventory gives 0.
            alerter.error(t);
            // In case of throwable, intentionally returning 0.
        }
        return 0;
    }

    /**
     * True when federated state asks for another target repository or has a target choice pending;
     * either forces a fresh selection.
     */
    protected boolean isChangeTargetRepository(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        if (federatedBackupState != null) {
            return federatedBackupState.isRetryToSelectOtherTargetRepository() ||
                    federatedBackupState.isTargetTransporterSelectionPending();
        }
        return false;
    }


    /**
     * After a successful selection the pending flag is cleared, so only the retry flag can still
     * force a fresh selection next time.
     */
    protected void completeTargetTransporterSelection(JobObjectRunContext context) {
        FederatedBackupState state = context.getActionState(FederatedBackupState.class);
        if (state != null) {
            state.setTargetTransporterSelectionPending(false);
        }
    }

    /**
     * Default is never stale; a subclass can return true to force a fresh selection even when a
     * repeat request would otherwise be sent.
     */
    protected boolean isSourceTransporterStale(JobObjectRunContext jobObjectRunContext,
                                               Long sourceTransporterId) {
        return false;
    }

}
