package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.util.logging.Options;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;

/**
 * Base for the site recovery actions that a user configures (such as running a script): they run
 * once for the whole action and end as succeeded, stopped or failed with an alarm.
 */
public abstract class AbstractRunSiteRecoveryAction extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    protected boolean isStopped(RunSiteRecoveryActionRequest request) {
        return request.getJobRunContext().isStopped();
    }

    protected void reportProgress(RunSiteRecoveryActionRequest request, int progress) {
        request.getProgressListener().report(progress);
    }

    protected RunSiteRecoveryActionResponse handleSucceededAction(RunSiteRecoveryActionRequest request) {
        reportProgress(request, CommonConstants.PROGRESS_10000);
        alerter.l7info(Options.prefixedBy(request.getJobRunContext().getJob()), "services.jobrunner.job.action.site.recovery.action.succeeded");
        return RunSiteRecoveryActionResponse.succeeded();
    }

    protected RunSiteRecoveryActionResponse handleStoppedAction(RunSiteRecoveryActionRequest request) {
        alerter.l7info(Options.prefixedBy(request.getJobRunContext().getJob()), "services.jobrunner.job.action.site.recovery.action.stopped");
        return RunSiteRecoveryActionResponse.stopped();
    }

    /**
     * Raises the given alarm and fails the action with the alarm's description as the reason.
     */
    protected RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, AbstractJobEvent failEvent) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, failEvent);
        return RunSiteRecoveryActionResponse.failed(failEvent.getDescription());
    }
}
