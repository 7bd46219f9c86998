package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * Post-run contract for an action run for each item of a site recovery action.
 */
public interface SupportsPostSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request);

    default int getPostRunWeight() {
        return 1;
    }
}
