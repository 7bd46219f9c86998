package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.List;

/**
 * The job-level workflow: the main-run actions in order, then the post-run actions in order. The
 * same action object may appear in both lists.
 */
public class GetJobActionsResponse {
    private final List<SupportsMainRun> mainRunActions;
    private final List<SupportsPostRun> postRunActions;

    public GetJobActionsResponse(List<SupportsMainRun> mainRunActions, List<SupportsPostRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<SupportsMainRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostRun> getPostRunActions() {
        return postRunActions;
    }
}
