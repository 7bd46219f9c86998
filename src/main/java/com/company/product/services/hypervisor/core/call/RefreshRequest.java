package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes one discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshRequest extends AsyncSupportedRequest {
    private DiscoveryItem discoveryItem;
}
