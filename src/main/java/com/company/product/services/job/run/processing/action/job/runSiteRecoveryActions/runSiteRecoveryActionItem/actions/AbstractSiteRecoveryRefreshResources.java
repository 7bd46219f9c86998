package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.RefreshJobObjectResources;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the items that refresh, before a failover or failback changes them, the source VM of an
 * object and its target VM when it has one, through the job object refresh run on that object.
 */
public abstract class AbstractSiteRecoveryRefreshResources extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private RefreshJobObjectResources refreshJobObjectResources;

    /**
     * The object whose VMs are refreshed.
     */
    protected abstract SourceObject getRefreshedObject(RunSiteRecoveryActionItemRequest request);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        JobRunContext jobRunContext = request.getJobRunContext();
        RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
        refreshJobObjectResources.setActivityType(EventConstants.ACTIVITY.SITE_RECOVERY);
        refreshJobObjectResources.setStopListener(jobRunContext::isStopped);
        JobObjectRunContext objectContext = new JobObjectRunContext(jobRunContext, getRefreshedObject(request), itemContext.getSrcInfo(),
                false, itemContext.getMaxRetryCount(), null, false);
        RunJobObjectActionResponse response = refreshJobObjectResources.run(new RunJobObjectActionRequest().setContext(objectContext));
        return new RunSiteRecoveryActionItemResponse().setResult(response.getResult()).setCanRetry(response.getCanRetry())
                .setReason(response.getReason());
    }

    @Override
    public int getRunWeight() {
        return 2;
    }
}
