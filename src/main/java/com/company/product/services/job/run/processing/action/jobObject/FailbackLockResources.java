package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks, for a replica failback, the failed-over VM (the source of the job object) and the original
 * VM that the failback overwrites (its target, when it has one), both exclusively. The locks are
 * kept in locks.
 */
@Component(FailbackLockResources.BEAN_NAME)
@Scope("prototype")
public class FailbackLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "FailbackLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            return lockSourceAndTarget(job, request.getContext().getSourceObject(), LockOwner.create(job),
                    LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Locks the source VM of the object and its target VM, when there is one, exclusively for the
     * owner and keeps the locks in locks; shared with the site recovery forms.
     */
    public RunJobObjectActionResponse lockSourceAndTarget(Job job, SourceObject object, LockOwner lockOwner,
                                                          LockingConstants.LOCK_REASON lockReason) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        try {
            SourceObject sourceObject = gr.reattach(object);
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            sourceLocks = lockSourceItem(job, lockOwner, sourceItem, true, lockReason);
            if (!sourceLocks.areAllGranted()) {
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }
            locks = sourceLocks;
            Identifiable targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetItem == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            targetLocks = lockSourceItem(job, lockOwner, targetItem, true, lockReason);
            if (!targetLocks.areAllGranted()) {
                lockService.unlock(sourceLocks);
                locks = null;
                return hasFailed(targetLocks, false, job, sourceItem, targetItem);
            }
            locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            locks = null;
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    public LockContainer getLocks() {
        return locks;
    }
}
