package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works out the progress of the execution steps as a whole from the progress each job object
 * reports. Every step to run weighs the same; skipped and failed steps count as done. Progress is
 * in hundredths of a percent.
 */
public class ProgressCalculator {
    private static final int FULL_PROGRESS = 10000;

    private final Map<Long, Integer> stepProgress = new ConcurrentHashMap<>();
    private volatile int progress;

    public ProgressCalculator(Collection<ExecutionStepMetadata> steps) {
        for (ExecutionStepMetadata step : steps) {
            stepProgress.put(step.getExecutionStepId(),
                    step.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN ? 0 : FULL_PROGRESS);
        }
    }

    /**
     * Records the progress of one step; it is taken into account at the next update.
     */
    public void reportJobObjectProgress(Long stepId, int jobObjectProgress) {
        stepProgress.put(stepId, Math.max(0, Math.min(FULL_PROGRESS, jobObjectProgress)));
    }

    /**
     * Recomputes the overall progress. The interval since the previous update is not needed: the
     * result is the mean of the steps' latest progress.
     */
    public void update(int elapsedMs) {
        if (stepProgress.isEmpty()) {
            progress = FULL_PROGRESS;
            return;
        }
        long sum = 0;
        for (Integer value : stepProgress.values()) {
            sum += value;
        }
        progress = (int) (sum / stepProgress.size());
    }

    public int getProgress() {
        return progress;
    }
}
