package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the replica VM (the source of the job object) exclusively for a replica failover; a
 * replication run that holds it is stopped for that VM first. The locks are kept in locks.
 */
@Component(RecoveryVmLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmLockResources extends AbstractLockResources {

    public static final String BEAN_NAME = "RecoveryVmLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            return lockReplica(job, request.getContext().getSourceObject(), LockOwner.create(job));
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Locks the replica VM (the source of the object) for the owner and keeps the locks in locks;
     * shared with the site recovery form.
     */
    public RunJobObjectActionResponse lockReplica(Job job, SourceObject sourceObject, LockOwner lockOwner) {
        LockContainer replicaLocks = null;
        try {
            VirtualMachine replicaVm = InventoryUtils.getExisting(gr, gr.reattach(sourceObject).getSourceVid());
            replicaLocks = lockReplicaForRecoveryVm(job, lockOwner, replicaVm);
            if (!replicaLocks.areAllGranted()) {
                return hasFailed(replicaLocks, true, job, replicaVm, replicaVm);
            }
            locks = replicaLocks;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(replicaLocks);
            locks = null;
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    public LockContainer getLocks() {
        return locks;
    }
}
