package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * A main-run action that undoes its work once the main run of the job object is over. Cleanups
 * run in reverse order of the actions that need them.
 */
public interface SupportsCleanupJoRun
{
    enum MODE
    {
        /**
         * Cleans up only after the action itself succeeded.
         */
        AFTER_SUCCESSFUL_EXECUTION,
        /**
         * Cleans up whatever happened, even when the action failed or never ran.
         */
        ALWAYS
    }

    RunJobObjectActionResponse runCleanupAfterMainRun( RunJobObjectActionRequest request );

    /**
     * The cleanup's share of the job object's progress; light cleanups keep the default.
     */
    default int getCleanupRunWeight( JobObjectRunContext jobObjectRunContext )
    {
        return 1;
    }

    default MODE getCleanupMode()
    {
        return MODE.AFTER_SUCCESSFUL_EXECUTION;
    }
}
