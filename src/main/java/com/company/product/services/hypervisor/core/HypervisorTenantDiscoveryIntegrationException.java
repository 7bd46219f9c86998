package com.company.product.services.hypervisor.core;

public class HypervisorTenantDiscoveryIntegrationException extends Exception {

    public HypervisorTenantDiscoveryIntegrationException() {
    }

    public HypervisorTenantDiscoveryIntegrationException(String message) {
        super(message);
    }

    public HypervisorTenantDiscoveryIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorTenantDiscoveryIntegrationException(Throwable cause) {
        super(cause);
    }
}
