package com.company.product.services.job.executionStep;

import com.company.product.services.core.service.GenericServiceException;

public class JobExecutionStepServiceException extends GenericServiceException {

    public JobExecutionStepServiceException() {
    }

    public JobExecutionStepServiceException(String message) {
        super(message);
    }

    public JobExecutionStepServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobExecutionStepServiceException(Throwable cause) {
        super(cause);
    }
}
