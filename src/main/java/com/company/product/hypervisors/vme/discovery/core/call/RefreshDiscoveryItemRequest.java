/*
 * Async-capable request that carries a single VmeDiscoveryItem. The item is null until the setter
 * is called.
 */
package com.company.product.hypervisors.vme.discovery.core.call;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private VmeDiscoveryItem discoveryItem;

    public VmeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this so that the call can be chained onto construction.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(VmeDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
