package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

public class HypervisorDiscoveryServiceException extends GenericServiceException {

    public HypervisorDiscoveryServiceException() {
    }

    public HypervisorDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervisorDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
