/*
 * Acquires locks for a replication job object, then releases them on the following call or during
 * cleanup. A prototype instance switches between locking and unlocking through one boolean, so
 * both calls must reach the same instance. Locking takes the source first: a virtual machine is
 * locked through the hypervisor path, and otherwise the latest savepoint of a backup object is
 * locked through the backup service with retries. When the source object has a target id, that
 * target VM is then locked exclusively. Granted locks go into the inherited locks field, and
 * cleanup hands them to the parent implementation.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationLockResources.BEAN_NAME)
@Scope("prototype")
public class ReplicationLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "ReplicationLockResources";

    /**
     * Only REPLICATION jobs pass assertSupportedJob in the locking path.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    // after a successful locking run, the next run releases the locks early
    private boolean runUnlockOnNextRun = false;

    /**
     * A locking call sets the flag only when it succeeds, so a failed attempt is tried again as
     * locking next time. The sequence is lock ok, then unlock, then lock again.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        if (runUnlockOnNextRun) {
            response = runUnlockingEarly(request);
        } else {
            response = runLocking(request);
            runUnlockOnNextRun = response.isOk();
        }
        return response;
    }

    private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request) {
        return runCleanupAfterMainRun(request);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        // A null locks field means no lock was ever fully granted, so the parent cleanup is
        // skipped.
        if (locks == null) {
            response = RunJobObjectActionResponse.skipped();
        } else {
            response = super.runCleanupAfterMainRun(request);
        }
        runUnlockOnNextRun = false;
        return response;
    }

    /**
     * The source is locked before the target. A partly granted target releases the source locks
     * before reporting failure, so the pair is never half held. Any throwable is alerted, both
     * containers go to cleanupLocks, and the failure is marked retryable.
     */
    private RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        Identifiable lockItem = null;

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LockOwner lockOwner = LockOwner.create(job);
            boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            if (sourceItem instanceof VirtualMachine) {
                sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively,
                        LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                lockItem = sourceItem;
            } else {
                // The last savepoint is read inside a gr.readAndReturn closure on the reattached
                // item. A non-VM source that is not a BackupObject throws a ClassCastException,
                // which the outer catch turns into a failure.
                final Savepoint latestSp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = (BackupObject) gr.reattach(sourceItem);
                        return (T) bo.getLastSavepoint();
                    }
                });

                sourceLocks = retryLockWithStopCheck(() -> {
                    try {
                        // The checked BackupServiceException is wrapped because the lambda cannot
                        // throw checked exceptions.
                        return backupService.lockSavepointForProcessing(latestSp, (BackupObject) sourceItem, lockOwner, false, true, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
                    } catch (BackupServiceException e) {
                        throw new RuntimeException(e);
                    }
                }, request);
                lockItem = sourceItem;
            }
            // The locks field is assigned only after every source lock is granted.
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, lockItem);
            } else {
                locks = sourceLocks;
            }

            if (sourceObject.getTargetVid() != null) {
                VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()
                        .setLockOwner(lockOwner)
                        .setSourceObject(targetItem)
                        .setBindToThread(true)
                        .setExclusive(true)
                        .setLockReason(LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);

                targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);
                lockItem = targetItem;
            }

            // No target lock means no target id, so the source locks alone count as success;
            // otherwise both sets are merged into locks.
            if (targetLocks == null) {
                return RunJobObjectActionResponse.succeeded();
            } else if (targetLocks.areAllGranted()) {
                locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
                return RunJobObjectActionResponse.succeeded();
            } else {
                lockService.unlock(sourceLocks);
                return hasFailed(targetLocks, false, job, sourceItem, lockItem);
            }
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // No start step is given on the first main run.
        if (mainRunCounter == 0) {
            return null;
        }

        return LogicalStep.STEP.APPLY_RETENTION_POLICY;
    }
}
