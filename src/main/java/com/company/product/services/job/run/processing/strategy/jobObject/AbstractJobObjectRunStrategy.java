package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunnerService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for job object run strategies: knows its own bean name, so subclasses can register the
 * Spring proxy of themselves, and creates the actions as prototype beans.
 */
public abstract class AbstractJobObjectRunStrategy implements JobObjectRunStrategy, BeanNameAware
{
    @Autowired
    protected JobRunnerService jobRunnerService;

    @Autowired
    protected BeanFactory beanFactory;

    protected String beanName;

    @Override
    public void setBeanName( String name )
    {
        this.beanName = name;
    }

    /**
     * Job object workflows built on this base copy data.
     */
    @Override
    public boolean hasDataCopy()
    {
        return true;
    }

    /**
     * Creates a fresh instance of the named action bean and sets the activity it runs for.
     */
    protected JobObjectAction create( EventConstants.ACTIVITY activity, String actionBeanName )
    {
        JobObjectAction action = ( JobObjectAction ) beanFactory.getBean( actionBeanName );
        action.setActivityType( activity );
        return action;
    }
}
