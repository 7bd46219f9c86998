package com.company.product.services.job.run.processing.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.List;

/**
 * The workflow of one job object: the main-run actions in order, then the post-run actions in
 * order. The result and activity reported before any action has run are OK and NONE; the first
 * action that runs replaces the activity.
 */
public class GetJobObjectActionsResponse {
    private final List<? extends SupportsMainJoRun> mainRunActions;
    private final List<? extends SupportsPostJoRun> postRunActions;

    public GetJobObjectActionsResponse(List<? extends SupportsMainJoRun> mainRunActions, List<? extends SupportsPostJoRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainJoRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostJoRun> getPostRunActions() {
        return postRunActions;
    }

    public JobObjectRunStrategy.ACTION_RESULT getDefaultActionResult() {
        return JobObjectRunStrategy.ACTION_RESULT.OK;
    }

    public EventConstants.ACTIVITY getDefaultActivity() {
        return EventConstants.ACTIVITY.NONE;
    }
}
