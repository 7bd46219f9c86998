package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private PhysicalDiscoveryItem discoveryItem;

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so the call can follow construction in one chain. The item is stored by
     * reference.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
