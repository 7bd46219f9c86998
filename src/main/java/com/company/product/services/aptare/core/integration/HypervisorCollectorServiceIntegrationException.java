package com.company.product.services.aptare.core.integration;

import com.company.product.services.core.service.GenericServiceException;

public class HypervisorCollectorServiceIntegrationException extends GenericServiceException {

    public HypervisorCollectorServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
