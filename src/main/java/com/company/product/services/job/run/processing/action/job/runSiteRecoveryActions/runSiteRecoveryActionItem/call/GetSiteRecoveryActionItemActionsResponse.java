package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;

import java.util.List;

/**
 * The workflow of one item of a site recovery action: the main-run actions in order, then the
 * post-run actions in order. The same action may appear more than once.
 */
public class GetSiteRecoveryActionItemActionsResponse {
    private final List<SupportsMainSiteRecoveryActionItemRun> mainRunActions;
    private final List<SupportsPostSiteRecoveryActionItemRun> postRunActions;

    public GetSiteRecoveryActionItemActionsResponse(List<SupportsMainSiteRecoveryActionItemRun> mainRunActions,
                                                    List<SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<SupportsMainSiteRecoveryActionItemRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostSiteRecoveryActionItemRun> getPostRunActions() {
        return postRunActions;
    }
}
