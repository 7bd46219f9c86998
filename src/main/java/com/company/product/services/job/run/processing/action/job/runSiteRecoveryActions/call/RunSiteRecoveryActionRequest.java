package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;

/**
 * Input of an action run for a whole site recovery action.
 */
public class RunSiteRecoveryActionRequest {
    private JobRunContext jobRunContext;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private RunSiteRecoveryActionContext actionRunContext;
    private StopListener stopListener;
    private ProgressListener progressListener;

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    /**
     * The site recovery action with its details loaded.
     */
    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public RunSiteRecoveryActionContext getActionRunContext() {
        return actionRunContext;
    }

    public RunSiteRecoveryActionRequest setActionRunContext(RunSiteRecoveryActionContext actionRunContext) {
        this.actionRunContext = actionRunContext;
        return this;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public RunSiteRecoveryActionRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * Reports the action's progress, in hundredths of a percent.
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RunSiteRecoveryActionRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
