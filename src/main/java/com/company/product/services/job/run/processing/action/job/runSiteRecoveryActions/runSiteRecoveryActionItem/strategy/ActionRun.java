package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

/**
 * An action of the workflow of a whole site recovery action. It takes part in the main run, the
 * post run or both through {@link SupportsMainSiteRecoveryActionRun} and
 * {@link SupportsPostSiteRecoveryActionRun}.
 */
public interface ActionRun {
}
