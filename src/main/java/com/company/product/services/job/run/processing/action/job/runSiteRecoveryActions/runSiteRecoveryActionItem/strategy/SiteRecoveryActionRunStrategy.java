package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;

/**
 * Builds the workflow of a whole site recovery action of one type. Registered with the job runner
 * under that type.
 */
public interface SiteRecoveryActionRunStrategy {

    GetSiteRecoveryActionActionsResponse getActions(JobRunContext jobRunContext);
}
