package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunnerService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for site recovery strategies: knows its own bean name, so subclasses can register the
 * Spring proxy of themselves, and creates the actions as prototype beans.
 */
public abstract class AbstractSiteRecoveryActionRunStrategy implements SiteRecoveryActionRunStrategy, BeanNameAware {

    @Autowired
    protected JobRunnerService jobRunnerService;

    @Autowired
    protected BeanFactory beanFactory;

    protected String beanName;

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    /**
     * Creates a fresh instance of the named action bean.
     */
    protected ActionRun create(String actionBeanName) {
        return (ActionRun) beanFactory.getBean(actionBeanName);
    }
}
