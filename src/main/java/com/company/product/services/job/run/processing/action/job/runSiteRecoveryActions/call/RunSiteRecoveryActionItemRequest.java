package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;

/**
 * Input of an action run for one item of a site recovery action.
 */
public class RunSiteRecoveryActionItemRequest {
    private JobRunContext jobRunContext;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private RunSiteRecoveryActionItemContext actionItemContext;
    private SourceObject siteRecoveryObject;
    private boolean testMode;
    private boolean plannedFailover;

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionItemRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    /**
     * The site recovery action with its details loaded.
     */
    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public RunSiteRecoveryActionItemContext getActionItemContext() {
        return actionItemContext;
    }

    public RunSiteRecoveryActionItemRequest setActionItemContext(RunSiteRecoveryActionItemContext actionItemContext) {
        this.actionItemContext = actionItemContext;
        return this;
    }

    /**
     * The action object that this item processes.
     */
    public SourceObject getSiteRecoveryObject() {
        return siteRecoveryObject;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryObject(SourceObject siteRecoveryObject) {
        this.siteRecoveryObject = siteRecoveryObject;
        return this;
    }

    /**
     * True when the site recovery runs as a test.
     */
    public boolean isTestMode() {
        return testMode;
    }

    public RunSiteRecoveryActionItemRequest setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    /**
     * True when a failover is planned, so the source is still there and is switched off first.
     */
    public boolean isPlannedFailover() {
        return plannedFailover;
    }

    public RunSiteRecoveryActionItemRequest setPlannedFailover(boolean plannedFailover) {
        this.plannedFailover = plannedFailover;
        return this;
    }
}
