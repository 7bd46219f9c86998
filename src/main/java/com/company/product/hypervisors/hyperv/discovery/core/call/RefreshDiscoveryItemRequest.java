package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private HypervDiscoveryItem discoveryItem;

    public HypervDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so the call can follow construction in one chain. The item is stored by
     * reference.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
