package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;

/**
 * Builds the workflow run for each item of a site recovery action of one type. Registered with the
 * job runner under that type.
 */
public interface SiteRecoveryActionItemRunStrategy {

    GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext jobRunContext);
}
