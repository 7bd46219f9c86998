package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.FailbackJobCleanup;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback: before the failback overwrites the original VM, drops the change tracking state that
 * the replication job keeps for it, as the failback job does. Skipped when the replica belongs to
 * no replication job.
 */
@Component("SiteRecoveryFailbackActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailbackActionCleanup extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private FailbackJobCleanup failbackJobCleanup;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            return failbackJobCleanup.cleanupReplicationJobObject(request.getActionItemContext().getReplicationJobObject())
                    ? RunSiteRecoveryActionItemResponse.succeeded() : RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
