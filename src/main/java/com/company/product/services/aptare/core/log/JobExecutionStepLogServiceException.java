package com.company.product.services.aptare.core.log;

import com.company.product.services.core.service.GenericServiceException;

public class JobExecutionStepLogServiceException extends GenericServiceException {

    public JobExecutionStepLogServiceException(Throwable cause) {
        super(cause);
    }
}
