/*
 * Refreshes one storage through StorageService in production mode, and returns the input unchanged
 * outside it.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractProxmoxDiscoveryOperation {

    @Autowired
    private StorageService storageService;
    
    public Storage run(Storage storage) throws ProxmoxDiscoveryServiceException {
        if (!VersionService.isProductionMode()) {
            // not in production mode
            return storage;
        }
        // The argument must be a ProxmoxStorage; any other Storage implementation fails this cast
        // with a ClassCastException.
        return storageService.refresh((ProxmoxStorage) storage);
    }

}
