package com.company.product.services.savepoint.processing;

import com.company.product.services.core.service.GenericServiceException;

public class SavepointProcessingIntegrationException extends GenericServiceException {

    public SavepointProcessingIntegrationException() {
    }

    public SavepointProcessingIntegrationException(String message) {
        super(message);
    }

    public SavepointProcessingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointProcessingIntegrationException(Throwable cause) {
        super(cause);
    }
}
