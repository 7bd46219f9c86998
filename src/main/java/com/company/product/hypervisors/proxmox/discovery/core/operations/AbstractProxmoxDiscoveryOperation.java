package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for Proxmox discovery operations: the generic discovery base plus the Proxmox VM
 * service that several operations discover through.
 */
public abstract class AbstractProxmoxDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;
}
