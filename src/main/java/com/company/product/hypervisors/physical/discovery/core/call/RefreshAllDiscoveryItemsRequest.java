package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Adds no fields; everything it carries comes from AsyncSupportedRequest.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
