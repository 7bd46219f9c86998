/*
 * Defines the lifecycle of an action run on a single job object: optional configuration, stop
 * listener and stop request, activity type, delivery of job messages, and a failure callback given
 * the thrown error.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

public interface JobObjectAction
{
    void configure( Object parameters );

    void setStopListener( StopListener listener );

    void stop();

    void setActivityType( EventConstants.ACTIVITY type );

    EventConstants.ACTIVITY getActivityType( );

    void post( JobObjectRunContext jobObjectRunContext, CommonConstants.JOB_MESSAGE message );

    void notifyActionFailure( JobObjectRunContext jobObjectRunContext, Throwable throwable );

}
