/*
 * Defines the contract for a job action that takes part in a job's main run: it performs its step
 * for a request and reports a weight for a given run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

public interface SupportsMainRun
{
    RunJobActionResponse run( RunJobActionRequest jobActionRequest );

    int getRunWeight( JobRunContext jobRunContext );

    default JobProcessLogicalStep.STEP getMainJobProcessLogicalStep()
    {
        // No main logical step is declared by default, so implementers that map to one must
        // override this.
        return null;
    }
}
