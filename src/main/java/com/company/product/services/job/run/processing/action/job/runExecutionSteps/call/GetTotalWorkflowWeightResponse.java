package com.company.product.services.job.run.processing.action.job.runExecutionSteps.call;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.Map;

/**
 * The weights of the actions of one job object's workflow. Each action's share of the total
 * weight is its span of the job object's progress, in hundredths of a percent, so all spans add up
 * to about 10000.
 */
public class GetTotalWorkflowWeightResponse {
    private static final int FULL_PROGRESS = 10000;

    private final int totalWeight;
    private final Map<SupportsMainJoRun, Integer> mainRunActionWeight;
    private final Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight;
    private final Map<SupportsPostJoRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight, Map<SupportsMainJoRun, Integer> mainRunActionWeight,
                                          Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight,
                                          Map<SupportsPostJoRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainJoRun action) {
        return toSpan(mainRunActionWeight.get(action));
    }

    public int getProgressSpanCleanupRun(SupportsCleanupJoRun action) {
        return toSpan(cleanupRunActionWeight.get(action));
    }

    public int getProgressSpanPostRun(SupportsPostJoRun action) {
        return toSpan(postRunActionWeight.get(action));
    }

    private int toSpan(Integer weight) {
        if (weight == null || totalWeight == 0) {
            return 0;
        }
        return (int) ((long) weight * FULL_PROGRESS / totalWeight);
    }
}
