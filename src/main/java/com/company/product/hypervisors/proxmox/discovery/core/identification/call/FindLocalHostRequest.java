package com.company.product.hypervisors.proxmox.discovery.core.identification.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks up the stored host that matches an identity, within the item or, when allowed, in others.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FindLocalHostRequest {

    private ProxmoxDiscoveryItem di;
    private HostIdentityInfo identity;
    private boolean allowAlienDi;
}
