package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.proxmox.model.Node;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers the host of one node.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostDiscoveryRequest {

    private RefreshContext refreshContext;
    private Node node;
}
