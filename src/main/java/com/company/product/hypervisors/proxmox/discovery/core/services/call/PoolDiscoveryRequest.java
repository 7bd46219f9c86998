package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.proxmox.model.Pool;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers one pool.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PoolDiscoveryRequest {

    private RefreshContext refreshContext;
    private Pool pool;
}
