package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the actions run for each item of a site recovery action.
 */
public abstract class AbstractActionItemRunAction implements ActionItemRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
}
