package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Declares no fields of its own; all state comes from AsyncSupportedRequest.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
