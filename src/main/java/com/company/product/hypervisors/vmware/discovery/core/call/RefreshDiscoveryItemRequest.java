package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private VmwareDiscoveryItem discoveryItem;

    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so the call can follow construction in one chain.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
