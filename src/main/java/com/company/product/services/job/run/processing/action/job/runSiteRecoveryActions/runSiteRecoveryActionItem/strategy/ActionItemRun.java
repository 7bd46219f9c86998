package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

/**
 * An action of the workflow run for each item of a site recovery action. It takes part in the main
 * run, the post run or both through {@link SupportsMainSiteRecoveryActionItemRun} and
 * {@link SupportsPostSiteRecoveryActionItemRun}.
 */
public interface ActionItemRun {
}
