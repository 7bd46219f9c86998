package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.List;

/**
 * The workflow of a whole site recovery action: the main-run actions in order, then the post-run
 * actions in order.
 */
public class GetSiteRecoveryActionActionsResponse {
    private final List<SupportsMainSiteRecoveryActionRun> mainRunActions;
    private final List<SupportsPostSiteRecoveryActionRun> postRunActions;

    public GetSiteRecoveryActionActionsResponse(List<SupportsMainSiteRecoveryActionRun> mainRunActions,
                                                List<SupportsPostSiteRecoveryActionRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<SupportsMainSiteRecoveryActionRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostSiteRecoveryActionRun> getPostRunActions() {
        return postRunActions;
    }
}
