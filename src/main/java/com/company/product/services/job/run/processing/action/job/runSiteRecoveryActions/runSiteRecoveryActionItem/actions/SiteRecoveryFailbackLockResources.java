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
 * Failback: locks the failed-over VM (the source of the action object) and the VM that the
 * failback overwrites (its target, when it has one), both exclusively.
 */
@Component("SiteRecoveryFailbackLockResources")
@Scope("prototype")
public class SiteRecoveryFailbackLockResources extends AbstractSiteRecoveryLockResources<FailbackLockResources> {

    @Override
    protected RunJobObjectActionResponse lock(RunSiteRecoveryActionItemRequest request, Job job, LockOwner lockOwner) {
        return lockResources.lockSourceAndTarget(job, request.getSiteRecoveryObject(), lockOwner,
                LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);
    }

    @Override
    protected LockContainer getLocks() {
        return lockResources.getLocks();
    }
}
