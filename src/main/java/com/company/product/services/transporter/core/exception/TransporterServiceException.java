package com.company.product.services.transporter.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterServiceException extends GenericServiceException {

    public TransporterServiceException() {
    }

    public TransporterServiceException(String message) {
        super(message);
    }

    public TransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterServiceException(Throwable cause) {
        super(cause);
    }
}
