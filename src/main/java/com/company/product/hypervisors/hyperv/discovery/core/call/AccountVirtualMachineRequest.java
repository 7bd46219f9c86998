package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.progress.StopListener;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A VM that a job created on a host (a replica or a flash-boot VM), to be put into the inventory
 * without waiting for the next refresh.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountVirtualMachineRequest {

    private final Msvm_ComputerSystem computerSystem;
    private final HypervDiscoveryItem discoveryItem;
    private final HypervHost host;
    private boolean replica;
    /**
     * Stops the wait for a VM row that another worker is committing.
     */
    private StopListener stopListener;

    public AccountVirtualMachineRequest(Msvm_ComputerSystem computerSystem, HypervDiscoveryItem discoveryItem, HypervHost host) {
        this.computerSystem = computerSystem;
        this.discoveryItem = discoveryItem;
        this.host = host;
    }
}
