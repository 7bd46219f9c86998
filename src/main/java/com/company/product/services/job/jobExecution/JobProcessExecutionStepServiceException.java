/*
 * Exception type for job process execution step service failures; each constructor hands its
 * message and cause straight to GenericServiceException.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.services.core.service.GenericServiceException;

public class JobProcessExecutionStepServiceException extends GenericServiceException {


    /**
     * Leaves both message and cause unset.
     */
    public JobProcessExecutionStepServiceException() {
    }

    public JobProcessExecutionStepServiceException(String s) {
        super(s);
    }

    public JobProcessExecutionStepServiceException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public JobProcessExecutionStepServiceException(Throwable throwable) {
        super(throwable);
    }
}
