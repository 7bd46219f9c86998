package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;
import java.util.Map;

/**
 * Mirrors the inventory of one hypervisor type that the master tenant assigns to a tenant into
 * the tenant's own inventory, and checks assignments.
 */
public interface HypervisorTenantDiscoveryIntegration {

    /**
     * Reports in res the assigned nodes (inventory trees) whose items are gone from the tenant.
     */
    void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception;

    /**
     * The vids of the assigned items that the tenant's direct connect transporters cannot reach.
     */
    List<String> validateInventoryWithDirectConnect(List<Map<String, Object>> nodes, List<TransporterHostDto> transporters) throws Exception;

    /**
     * Creates in the master tenant the VM that a tenant created (a replica, a recovered VM).
     */
    VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception;

    /**
     * Brings the tenant's copy of the assigned inventory up to date.
     */
    void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException;
}
