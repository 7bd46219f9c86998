package com.company.product.services.job.run.jobRunner.exception;

/**
 * A failure while running a job or one of its actions.
 */
public class JobRunnerException extends Exception {

    public JobRunnerException(String message) {
        super(message);
    }

    public JobRunnerException(Throwable cause) {
        super(cause);
    }
}
