package com.company.product.hypervisors.hyperv.discovery.core.identification.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks for a stored host with the given identity, under the given discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FindLocalHostRequest {

    private HypervDiscoveryItem di;
    private HostIdentityInfo identity;
    /**
     * Whether a host found under another discovery item counts as found.
     */
    private boolean allowAlienDi;
}
