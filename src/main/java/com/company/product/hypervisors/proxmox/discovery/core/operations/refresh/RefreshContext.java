package com.company.product.hypervisors.proxmox.discovery.core.operations.refresh;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What one refresh of a discovery item works with: the item, its cluster (null for a standalone
 * host), the host being refreshed, the API client and the refresh timestamp.
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshContext {

    private ProxmoxDiscoveryItem discoveryItem;
    private ProxmoxCluster cluster;
    private ProxmoxHost host;
    private ProxmoxService proxmoxService;
    private DateTime timestamp;
}
