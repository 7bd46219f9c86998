package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.proxmox.model.Storage;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers one storage of the refreshed host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageDiscoveryRequest {

    private RefreshContext refreshContext;
    private Storage storage;
}
