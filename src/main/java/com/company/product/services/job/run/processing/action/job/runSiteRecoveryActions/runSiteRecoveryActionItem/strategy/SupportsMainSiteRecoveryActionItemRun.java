package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * Main-run contract for an action run for each item of a site recovery action.
 */
public interface SupportsMainSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request);

    /**
     * The action's share of the item's progress; light actions keep the default.
     */
    default int getRunWeight() {
        return 1;
    }
}
