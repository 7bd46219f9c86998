package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.AbstractApplyReplicationState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

/**
 * Base for the items that record the replication state of a VM at the end of a failover or
 * failback, through the job action of the same kind. A test run leaves the state alone, so that
 * the replication and the real failover or failback go on as before.
 */
public abstract class AbstractSiteRecoveryApplyReplicationState extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * The job action that picks the VM of the action object and records its state.
     */
    protected abstract AbstractApplyReplicationState getReplicationStateAction();

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        if (request.isTestMode()) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        try {
            return getReplicationStateAction().applyReplicationState(request.getSiteRecoveryObject())
                    ? RunSiteRecoveryActionItemResponse.succeeded() : RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
