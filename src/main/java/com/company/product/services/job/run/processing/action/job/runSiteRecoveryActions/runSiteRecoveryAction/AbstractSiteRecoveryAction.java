package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the actions run for a whole site recovery action.
 */
public abstract class AbstractSiteRecoveryAction implements ActionRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * A listener that reads the job's stop flag on every query, so a stop issued later is seen.
     */
    protected StopListener createStopListener(RunSiteRecoveryActionRequest request) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return request.getJobRunContext().isStopped();
            }
        };
    }
}
