package com.company.product.services.hypervisor.core.integration;

public abstract class AbstractHypervisorTenantDiscoveryIntegration {
}
