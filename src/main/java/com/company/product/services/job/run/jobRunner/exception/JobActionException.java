package com.company.product.services.job.run.jobRunner.exception;

/**
 * A failure of one job action that also tells whether running the action again can help.
 */
public class JobActionException extends JobRunnerException {
    private final boolean canRetry;

    public JobActionException(String message, boolean canRetry) {
        super(message);
        this.canRetry = canRetry;
    }

    public boolean isCanRetry() {
        return canRetry;
    }
}
