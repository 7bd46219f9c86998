package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;

/**
 * Mirrors the transporters of one type that the master tenant assigns to a tenant into the
 * tenant's own inventory.
 */
public interface HypervisorTransporterTenantDiscoveryIntegration {

    TransporterHostDto.TYPE getType();

    /**
     * Creates or updates the tenant's copies of the assigned transporters and removes the copies
     * of transporters no longer assigned.
     */
    AssignTransportersPerTypeResponse assignTransporterToLocalTenant(TransporterTenantDiscoveryRequest request) throws Exception;

    /**
     * Brings the tenant's copy of one master transporter up to date.
     */
    void updateTenantTransporterToLocal(UpdateTenantTransporterRequest request) throws Exception;
}
