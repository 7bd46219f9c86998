package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Collection;

/**
 * Contract for one action of the job-level workflow.
 */
public interface JobAction
{
    void configure( Object parameters );

    void setActivityType( EventConstants.ACTIVITY type );

    EventConstants.ACTIVITY getActivityType();

    void post( JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message );

    /**
     * Asks the action to stop, either entirely or for the given source vids only.
     */
    void stop( JobRunTask.STOP_TYPE stopType, Collection<String> stoppedSourceVids );
}
