package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

/**
 * What the runner knows about one execution step before it runs: the step id, its source, whether
 * it runs at all, and its position in the execution order.
 */
public class ExecutionStepMetadata {

    /**
     * RUN processes the job object, SKIP leaves it out, FAIL marks it failed without processing.
     */
    public enum RUN_TYPE {
        RUN,
        SKIP,
        FAIL
    }

    private final Long executionStepId;
    private final SourceObjectInfo srcInfo;
    private volatile RUN_TYPE runType;
    private final int priority;

    public ExecutionStepMetadata(Long executionStepId, SourceObjectInfo srcInfo, RUN_TYPE runType, int priority) {
        this.executionStepId = executionStepId;
        this.srcInfo = srcInfo;
        this.runType = runType;
        this.priority = priority;
    }

    public Long getExecutionStepId() {
        return executionStepId;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public void setRunType(RUN_TYPE runType) {
        this.runType = runType;
    }

    /**
     * The position of the step in the job's execution order; lower runs first.
     */
    public int getPriority() {
        return priority;
    }
}
