package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.jobObject.FailoverCheckStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover: stops the item when the VM that an earlier failover made (the target of the action
 * object) is still failed over, with the same check as the replica failover job.
 */
@Component("SiteRecoveryFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Autowired
    private FailoverCheckStatus failoverCheckStatus;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            String reason = failoverCheckStatus.checkReplicationState(actionObject);
            if (reason != null) {
                vmInFailoverState(request.getJobRunContext().getJob(), failoverCheckStatus.getVmVid(actionObject),
                        eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, request.getSiteRecoveryActionWithDetails().getHvType()));
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(false);
            }
            if (request.isPlannedFailover()) {
                notifySelectedRecoveryPointUnavailable(request);
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
