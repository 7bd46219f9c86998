package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for job run strategies: knows its own bean name, so subclasses can register the Spring
 * proxy of themselves, and creates the workflow actions as prototype beans.
 */
public abstract class AbstractJobRunStrategy implements JobRunStrategy, BeanNameAware
{
    @Autowired
    protected JobRunnerService jobRunnerService;

    @Autowired
    protected BeanFactory beanFactory;

    @Autowired
    @Qualifier( "AlerterJobs" )
    protected Alerter alerter;

    protected String beanName;

    @Override
    public void setBeanName( String name )
    {
        this.beanName = name;
    }

    /**
     * Creates a fresh instance of the named action bean and sets the activity it runs for.
     */
    protected JobAction create( EventConstants.ACTIVITY activity, String actionBeanName )
    {
        JobAction action = ( JobAction ) beanFactory.getBean( actionBeanName );
        action.setActivityType( activity );
        return action;
    }

    /**
     * The strategy itself keeps no state that a message changes; the message is only logged.
     */
    @Override
    public void postMessage( JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message )
    {
        alerter.l7info( Options.prefixedBy( jobRunContext.getJob() ), "services.jobrunner.job.strategy.message.received", message,
                        getClass().getSimpleName() );
    }
}
