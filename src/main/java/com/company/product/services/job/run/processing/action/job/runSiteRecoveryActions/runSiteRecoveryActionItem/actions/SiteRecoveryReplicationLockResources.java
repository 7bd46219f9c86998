package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.jobObject.FailbackLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Test or planned failover: locks the source VM of the replication job object and its replica
 * exclusively, so that no replication or other job changes them while the failover replicates the
 * last changes and recovers the replica.
 */
@Component("SiteRecoveryReplicationLockResources")
@Scope("prototype")
public class SiteRecoveryReplicationLockResources extends AbstractSiteRecoveryLockResources<FailbackLockResources> {

    @Override
    protected RunJobObjectActionResponse lock(RunSiteRecoveryActionItemRequest request, Job job, LockOwner lockOwner) {
        return lockResources.lockSourceAndTarget(job, request.getActionItemContext().getReplicationJobObject(), lockOwner,
                LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);
    }

    @Override
    protected LockContainer getLocks() {
        return lockResources.getLocks();
    }
}
