package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for Nutanix discovery operations: the generic discovery base plus the Nutanix VM
 * service that several operations discover through.
 */
public abstract class AbstractNutanixDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VirtualMachineService virtualMachineService;
}
