package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Refreshes one Office 365 discovery item. Chained accessors make setDiscoveryItem return this
 * request.
 */
@Data
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private Office365DiscoveryItem discoveryItem;
}
