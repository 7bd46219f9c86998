package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Refreshes one Nutanix discovery item. Chained accessors make setDiscoveryItem return this request.
 */
@Data
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private NutanixDiscoveryItem discoveryItem;
}
