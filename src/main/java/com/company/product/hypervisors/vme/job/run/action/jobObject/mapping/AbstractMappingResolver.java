/*
 * Base VME mapping resolver that turns source disks and NICs into their own identifiers and target
 * storages and networks into UUIDs. Disk targets go through resolveTargetStorage, which looks the
 * storage vid up in the inventory with the injected resolver. Default storage, config-file storage
 * and default network all return null here, so only subclasses that override them supply defaults.
 * Target networks are matched to candidates by id.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStorage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // The mapping's target vid is taken to be a storage vid and resolved to a storage UUID, or
        // null if nothing is found.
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
        // Casts to VmeNetwork, so a Net of any other type raises ClassCastException.
        return ((VmeNetwork) network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }

    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // Returns the first available network whose id equals the candidate's; an empty list or no
        // match yields null.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }

        return null;
    }

    /**
     * Returns null when the vid is unknown, the UUID for a VmeStorage, and throws
     * FeatureNotSupportedException for any other item type.
     */
    protected String resolveTargetStorage(String storageVid) {
        Identifiable item = InventoryUtils.get(gr, storageVid);

        if (item == null) {
            return null;
        }

        if (item instanceof VmeStorage) {
            return ((VmeStorage) item).getUuid();
        }

        throw new FeatureNotSupportedException("unknown target storage type: " + item);
    }
}
