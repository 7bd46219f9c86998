package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * Main-run contract for a job object action.
 */
public interface SupportsMainJoRun
{
    RunJobObjectActionResponse run( RunJobObjectActionRequest request );

    /**
     * The action's share of the job object's progress; light actions keep the default.
     */
    default int getRunWeight( JobObjectRunContext jobObjectRunContext )
    {
        return 1;
    }

    /**
     * The logical step that starts with this action, or null when it starts none.
     */
    default LogicalStep.STEP getStartLogicalStep( int mainRunCounter, Job.TYPE jobType )
    {
        return null;
    }

    /**
     * The logical step that this action finishes, or null when it finishes none.
     */
    default LogicalStep.STEP getFinishLogicalStep( Job.TYPE jobType )
    {
        return null;
    }
}
