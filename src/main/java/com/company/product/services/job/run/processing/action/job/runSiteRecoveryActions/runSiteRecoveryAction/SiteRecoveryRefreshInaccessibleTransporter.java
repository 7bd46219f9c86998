package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.run.processing.action.job.RefreshInaccessibleTransporter;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Site recovery form of {@link RefreshInaccessibleTransporter}: the job action rediscovers the
 * inaccessible transporters before the items of the action run, and its outcome is the action's.
 */
@Component("SiteRecoveryRefreshInaccessibleTransporter")
@Scope("prototype")
public class SiteRecoveryRefreshInaccessibleTransporter extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    private RefreshInaccessibleTransporter refreshInaccessibleTransporter;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        RunJobActionResponse response = refreshInaccessibleTransporter.run(new RunJobActionRequest().setContext(request.getJobRunContext()));
        return new RunSiteRecoveryActionResponse().setResult(response.getResult()).setReason(response.getReason())
                .setCanRetry(response.getCanRetry());
    }
}
