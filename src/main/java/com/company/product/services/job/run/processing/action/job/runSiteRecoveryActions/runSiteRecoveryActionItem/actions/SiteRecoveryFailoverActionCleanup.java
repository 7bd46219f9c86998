package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover through the replication job: the copy runs on the replication job object and makes the
 * replica the target of the action object, so the state that an earlier recovery of the item from
 * a recovery point left on the action object has no use any more; its removal is queued. Skipped
 * when the action object has none.
 */
@Component("SiteRecoveryFailoverActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailoverActionCleanup extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            if (actionObject.getCustomState() == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            gr.read(() -> {
                SiteRecoveryAction action = gr.reattach(request.getSiteRecoveryActionWithDetails());
                jobOperationUtilityService.cleanupCustomState(action, actionObject);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
