/*
 * Defines the contract for a job action that takes part in the post-run phase: it performs its
 * post-run step for a request and reports a post-run weight for a run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

public interface SupportsPostRun
{
    RunJobActionResponse postRun( RunJobActionRequest jobActionRequest );

    int getPostRunWeight( JobRunContext jobRunContext );

    default JobProcessLogicalStep.STEP getPostJobProcessLogicalStep()
    {
        // Returns null unless overridden, meaning the action names no post-run logical step.
        return null;
    }
}
