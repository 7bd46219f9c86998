package com.company.product.services.hypervisor.core.integration;

public interface HypervisorTransporterTenantDiscoveryIntegration {
}
