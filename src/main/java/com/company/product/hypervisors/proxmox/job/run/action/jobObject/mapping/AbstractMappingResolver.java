/*
 * Resolves the source and target identifiers used to map a VM's disks and NICs onto a target.
 * Source identifiers come straight from the disk or NIC object. A disk's target is found by
 * looking up its storage through the inventory and returning that storage's UUID, and a NIC's
 * target is its network's UUID. The default storage, config-file storage and default network all
 * resolve to null here. A target network is chosen by matching its name against the available
 * networks and passing an accessibility check.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMappingResolver implements MappingResolver {

    /**
     * Inventory resolver passed to InventoryUtils when a storage vid is looked up.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // The mapping's target vid is resolved to a storage UUID by resolveTargetStorage, so this
        // returns null when the vid no longer resolves.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return null;
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return null;
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // Callers must pass a discovered Network, because any other Net implementation fails this
        // cast with a ClassCastException.
        return ((Network) network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }

    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // Scans in list order and returns the first network with an equal name that is usable, so
        // later duplicates are ignored; null means nothing matched.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getName().equals(availableTargetNetwork.getName()) && isUsableTarget(availableTargetNetwork)) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * Only a discovered Network is checked; any other Net counts as usable. If reading
     * accessibility throws, the network is still usable, so an error there never drops a name
     * match.
     */
    private static boolean isUsableTarget(Net network) {
        if (!(network instanceof Network)) {
            return true;
        }
        try {
            return ((Network) network).isAccessible();
        } catch (Throwable t) {
            return true;
        }
    }
    
    /**
     * Returns null for an unknown vid and the UUID for a ProxmoxStorage; any other storage type
     * throws FeatureNotSupportedException rather than returning a value.
     */
    protected String resolveTargetStorage(String storageVid) {
        Storage storage = (Storage) InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof ProxmoxStorage) {
            return ((ProxmoxStorage) storage).getUuid();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }

}
