package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.io.Serializable;

/**
 * Outcome of an action run for a whole site recovery action. Instances come from the static
 * factories, and the setters return this for chaining.
 */
public class RunSiteRecoveryActionResponse {

    /**
     * What went wrong for one named object of the action; shown behind the more link of the site
     * recovery alarms.
     */
    public static class Verdict implements Serializable {
        private String name;
        private String reason;

        public Verdict(String name, String reason) {
            this.name = name;
            this.reason = reason;
        }

        public String getName() {
            return name;
        }

        public String getReason() {
            return reason;
        }
    }

    private JobObjectRunStrategy.ACTION_RESULT result;
    private boolean canRetry;
    private Object reason;

    public static RunSiteRecoveryActionResponse succeeded() {
        return new RunSiteRecoveryActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
    }

    public static RunSiteRecoveryActionResponse stopped() {
        return new RunSiteRecoveryActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED);
    }

    public static RunSiteRecoveryActionResponse failed(Throwable throwable) {
        return new RunSiteRecoveryActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(throwable);
    }

    public static RunSiteRecoveryActionResponse failed(Object reason) {
        return new RunSiteRecoveryActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(reason);
    }

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }

    public RunSiteRecoveryActionResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public RunSiteRecoveryActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public Object getReason() {
        return reason;
    }

    public RunSiteRecoveryActionResponse setReason(Object reason) {
        this.reason = reason;
        return this;
    }
}
