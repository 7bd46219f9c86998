package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What identifies a Proxmox host: its name, UUID, host name and version.
 */
@Getter
@AllArgsConstructor
public class HostIdentityInfo {

    private final String name;
    private final String uuid;
    private final String hostname;
    private final String version;
}
