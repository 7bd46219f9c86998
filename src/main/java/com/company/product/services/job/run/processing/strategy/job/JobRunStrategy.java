package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;

/**
 * Builds the job-level workflow for one job type and hypervisor type. Registered with the job
 * runner under that pair.
 */
public interface JobRunStrategy
{
    GetJobActionsResponse getJobActions( JobRunContext jobRunContext );

    /**
     * Called when a message is posted to the running job, before the current action gets it.
     */
    void postMessage( JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message );
}
