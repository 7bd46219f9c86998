package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.jobObject.RecoveryVmLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover from a recovery point: locks the replica VM (the source of the action object)
 * exclusively; a replication run that holds it is stopped for that VM first.
 */
@Component("SiteRecoveryVmLockResources")
@Scope("prototype")
public class SiteRecoveryVmLockResources extends AbstractSiteRecoveryLockResources<RecoveryVmLockResources> {

    @Override
    protected RunJobObjectActionResponse lock(RunSiteRecoveryActionItemRequest request, Job job, LockOwner lockOwner) {
        return lockResources.lockReplica(job, request.getSiteRecoveryObject(), lockOwner);
    }

    @Override
    protected LockContainer getLocks() {
        return lockResources.getLocks();
    }
}
