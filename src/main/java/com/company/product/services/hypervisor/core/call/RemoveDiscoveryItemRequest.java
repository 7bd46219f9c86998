package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a discovery item; optionally also the transporters deployed for it, uninstalling them
 * from their hosts.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveDiscoveryItemRequest extends AsyncSupportedRequest {
    private DiscoveryItem discoveryItem;
    private boolean removeTransporter;
    private boolean uninstallTransporter;
}
