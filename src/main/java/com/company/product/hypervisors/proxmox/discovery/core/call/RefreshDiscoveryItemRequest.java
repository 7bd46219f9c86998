package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private ProxmoxDiscoveryItem discoveryItem;

    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so the call can follow construction in one chain. The item is stored by
     * reference.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(ProxmoxDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
