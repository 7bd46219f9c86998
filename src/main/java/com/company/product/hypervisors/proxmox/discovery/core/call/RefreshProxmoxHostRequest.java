package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Refreshes one host.
 */
@Getter
@AllArgsConstructor
public class RefreshProxmoxHostRequest {

    private final ProxmoxHost proxmoxHost;
}
