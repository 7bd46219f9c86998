package com.company.product.services.savepoint.facade;

import com.company.product.services.core.service.GenericServiceException;

public class SavepointFacadeIntegrationException extends GenericServiceException {

    public SavepointFacadeIntegrationException() {
    }

    public SavepointFacadeIntegrationException(String message) {
        super(message);
    }

    public SavepointFacadeIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointFacadeIntegrationException(Throwable cause) {
        super(cause);
    }
}
