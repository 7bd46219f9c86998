package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refreshes every Office 365 discovery item; the async and skip-on-lock-fail flags of the request
 * are passed on to each single refresh.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
