package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the lock item of a failover or failback: locks for the site recovery job, through the
 * job object action of the same kind, what the item works on, and keeps the granted locks in the
 * item context, where the runner releases them once the item's post run is over. A lock that is not
 * granted fails the item with that action's alarm and reason, and the item may be retried.
 */
public abstract class AbstractSiteRecoveryLockResources<T extends AbstractLockResources> extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected T lockResources;

    /**
     * Takes the locks through lockResources and answers its response.
     */
    protected abstract RunJobObjectActionResponse lock(RunSiteRecoveryActionItemRequest request, Job job, LockOwner lockOwner);

    /**
     * The locks that lockResources holds after a successful lock.
     */
    protected abstract LockContainer getLocks();

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        Job job = request.getJobRunContext().getJob();
        lockResources.setActivityType(EventConstants.ACTIVITY.SITE_RECOVERY);
        RunJobObjectActionResponse response = lock(request, job, LockOwner.create(job));
        if (response.isOk()) {
            request.getActionItemContext().addActionState(getLocks());
        }
        return new RunSiteRecoveryActionItemResponse().setResult(response.getResult()).setCanRetry(response.getCanRetry())
                .setReason(response.getReason());
    }
}
