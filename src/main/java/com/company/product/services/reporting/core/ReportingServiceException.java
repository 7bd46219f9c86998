package com.company.product.services.reporting.core;

import com.company.product.services.core.service.GenericServiceException;

public class ReportingServiceException extends GenericServiceException {

    public ReportingServiceException(String message) {
        super(message);
    }

    public ReportingServiceException(Throwable cause) {
        super(cause);
    }
}
