package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.jobObject.FailbackCheckStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: goes on only when the VM it fails back (the source of the action object) is failed
 * over, with the same check as the replica failback job.
 */
@Component("SiteRecoveryFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailbackCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Autowired
    private FailbackCheckStatus failbackCheckStatus;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            String reason = failbackCheckStatus.checkReplicationState(actionObject);
            if (reason != null) {
                vmInNormalState(request.getJobRunContext().getJob(), failbackCheckStatus.getVmVid(actionObject),
                        eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, request.getSiteRecoveryActionWithDetails().getHvType()));
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(false);
            }
            notifySelectedRecoveryPointUnavailable(request);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
