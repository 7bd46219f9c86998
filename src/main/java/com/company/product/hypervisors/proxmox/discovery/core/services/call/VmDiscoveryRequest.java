package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Discovers one VM of a host from its config. The client, when set, is reused for the VM's
 * further calls.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmDiscoveryRequest {

    private ProxmoxDiscoveryItem di;
    private ProxmoxHost host;
    private VirtualMachineConfig proxmoxVmConfig;
    private DateTime timestamp;
    private ProxmoxService proxmoxService;

    public VmDiscoveryRequest(ProxmoxDiscoveryItem di, ProxmoxHost host, VirtualMachineConfig proxmoxVmConfig, DateTime timestamp) {
        this.di = di;
        this.host = host;
        this.proxmoxVmConfig = proxmoxVmConfig;
        this.timestamp = timestamp;
    }
}
