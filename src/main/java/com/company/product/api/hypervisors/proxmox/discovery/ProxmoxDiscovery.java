package com.company.product.api.hypervisors.proxmox.discovery;

public interface ProxmoxDiscovery {
}
