package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Adds a VM that a job created on a host to the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountVirtualMachineRequest {

    private VirtualMachineConfig vm;
    private ProxmoxHost host;
    private ProxmoxDiscoveryItem di;
    private boolean replica;
    private StopListener stopListener;

    public AccountVirtualMachineRequest(VirtualMachineConfig vm, ProxmoxHost host, ProxmoxDiscoveryItem di) {
        this.vm = vm;
        this.host = host;
        this.di = di;
    }
}
