package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.job.run.jobRunner.JobRunContext;

/**
 * Tells the plugin job run for a site recovery item to stop when the job is stopped.
 */
public class SiteRecoveryActionItemStopListener implements JobStopListener {
    private final JobRunContext jobRunContext;

    public SiteRecoveryActionItemStopListener(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
    }

    @Override
    public boolean isStopped() {
        return jobRunContext.isStopped();
    }
}
