package com.company.product.services.job.jobExecution.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class JobExecutionServiceException extends GenericServiceException {

    public JobExecutionServiceException() {
    }

    public JobExecutionServiceException(String message) {
        super(message);
    }

    public JobExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
