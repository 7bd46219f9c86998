package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Map;

/**
 * The weights of the job-level actions. Each action's share of the total weight is its span of the
 * job's progress, in hundredths of a percent, so all spans add up to about 10000.
 */
public class GetTotalWorkflowWeightResponse {
    private static final int FULL_PROGRESS = 10000;

    private final int totalWeight;
    private final Map<SupportsMainRun, Integer> mainRunActionWeight;
    private final Map<SupportsPostRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight, Map<SupportsMainRun, Integer> mainRunActionWeight,
                                          Map<SupportsPostRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainRun action) {
        return toSpan(mainRunActionWeight.get(action));
    }

    public int getProgressSpanPostRun(SupportsPostRun action) {
        return toSpan(postRunActionWeight.get(action));
    }

    /**
     * An action left out of the weights (one before a progress barrier) gets no span.
     */
    private int toSpan(Integer weight) {
        if (weight == null || totalWeight == 0) {
            return 0;
        }
        return (int) ((long) weight * FULL_PROGRESS / totalWeight);
    }
}
