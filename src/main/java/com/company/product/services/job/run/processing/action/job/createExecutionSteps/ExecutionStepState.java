package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import java.util.Collections;
import java.util.Map;

/**
 * Action state holding the execution step of every job object, keyed by job object vid. The map is
 * synchronized; iterate over it only while holding its lock.
 */
public class ExecutionStepState {
    private final Map<String, ExecutionStepMetadata> jobObjectToStep;

    public ExecutionStepState(Map<String, ExecutionStepMetadata> jobObjectToStep) {
        this.jobObjectToStep = Collections.synchronizedMap(jobObjectToStep);
    }

    public Map<String, ExecutionStepMetadata> getJobObjectToStep() {
        return jobObjectToStep;
    }
}
