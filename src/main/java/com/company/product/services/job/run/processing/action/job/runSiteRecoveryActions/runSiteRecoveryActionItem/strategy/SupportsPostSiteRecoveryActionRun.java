package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * Post-run contract for an action of a whole site recovery action.
 */
public interface SupportsPostSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request);

    default int getPostRunWeight() {
        return 1;
    }
}
