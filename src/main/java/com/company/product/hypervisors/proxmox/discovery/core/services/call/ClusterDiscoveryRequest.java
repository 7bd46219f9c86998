package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * Discovers the cluster record of a discovery item from the API's cluster answer.
 */
@Getter
@AllArgsConstructor
public class ClusterDiscoveryRequest {

    private final ProxmoxDiscoveryItem discoveryItem;
    private final ProxmoxService proxmoxService;
    private final ClusterResponse clusterResponse;
    private final String proxmoxVersion;
    private final DateTime timestamp;
}
