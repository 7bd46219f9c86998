package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * Main-run contract for an action of a whole site recovery action.
 */
public interface SupportsMainSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

    /**
     * The action's share of the progress; light actions keep the default.
     */
    default int getRunWeight() {
        return 1;
    }
}
