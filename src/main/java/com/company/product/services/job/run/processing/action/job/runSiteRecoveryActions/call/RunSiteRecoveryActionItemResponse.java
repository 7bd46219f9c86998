package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

/**
 * Outcome of an action run for one item of a site recovery action. Instances come from the static
 * factories, and the setters return this for chaining.
 */
public class RunSiteRecoveryActionItemResponse {
    private JobObjectRunStrategy.ACTION_RESULT result;
    private boolean canRetry;
    private Object reason;

    public static RunSiteRecoveryActionItemResponse succeeded() {
        return new RunSiteRecoveryActionItemResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
    }

    public static RunSiteRecoveryActionItemResponse skipped() {
        return new RunSiteRecoveryActionItemResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
    }

    public static RunSiteRecoveryActionItemResponse stopped() {
        return new RunSiteRecoveryActionItemResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED);
    }

    public static RunSiteRecoveryActionItemResponse failed(Throwable throwable) {
        return new RunSiteRecoveryActionItemResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(throwable);
    }

    public static RunSiteRecoveryActionItemResponse failed(Object reason) {
        return new RunSiteRecoveryActionItemResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(reason);
    }

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }

    public RunSiteRecoveryActionItemResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean isSucceeded() {
        return result == JobObjectRunStrategy.ACTION_RESULT.OK;
    }

    public boolean isStopped() {
        return result == JobObjectRunStrategy.ACTION_RESULT.STOPPED;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public RunSiteRecoveryActionItemResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public Object getReason() {
        return reason;
    }

    public RunSiteRecoveryActionItemResponse setReason(Object reason) {
        this.reason = reason;
        return this;
    }
}
