package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * Post-run contract for a job object action; the same object may also take part in the main run.
 */
public interface SupportsPostJoRun
{
    RunJobObjectActionResponse postRun( RunJobObjectActionRequest request );

    /**
     * The post run's share of the job object's progress; light post runs keep the default.
     */
    default int getPostRunWeight( JobObjectRunContext jobObjectRunContext )
    {
        return 1;
    }
}
