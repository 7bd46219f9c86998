/*
 * Defines how a job selects the actions for each source object, whether it copies data, and
 * optional hooks for skipped processing and for retrying on a waiting result.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;

public interface JobObjectRunStrategy
{
    GetJobObjectActionsResponse getJobObjectActions( ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext );

    boolean hasDataCopy();

    /**
     * Does nothing by default; strategies override it to react when a job object's processing is
     * skipped and its step moves to the given state.
     */
    default void onProcessingSkipped( JobRunContext jobRunContext, String jobObjectVid, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState )
    {

    }

    enum ACTION_RESULT
    {
        /**
         * Outcome codes an action can report for one job object, including separate codes for
         * stopping, skipping the run and waiting.
         */
        OK, FAILED, FAILED_CRITICALLY, FAILED_AND_CONTINUE, SKIPPED, STOPPED, SKIP_RUN, WAITING
    }

    enum ACTION_TYPE
    {
        /**
         * `RUN` is the only action type the strategy is asked for.
         */
        RUN
    }

    default Boolean shouldRetryOnWaitingResponse( JobObjectRunContext jobObjectRunContext )
    {
        // Defaults to null rather than true or false, so callers must treat null as no answer;
        // unboxing it directly would throw NullPointerException.
        return null;
    }
}
