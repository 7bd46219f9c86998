package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The create fields plus the item being updated and a confirmed flag; fields never set stay null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UpdateProxmoxDiscoveryItemRequest extends CreateProxmoxDiscoveryItemRequest {
    private ProxmoxDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
