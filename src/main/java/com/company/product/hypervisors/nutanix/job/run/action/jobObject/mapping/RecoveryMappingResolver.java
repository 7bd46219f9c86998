package com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolves where the disks and NICs of a recovered Nutanix VM go: storage containers and networks
 * by their uuids.
 */
@Component("NutanixRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    /**
     * Nutanix keeps no configuration files apart from the disks.
     */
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
        // Throws ClassCastException for any network that is not a Nutanix network.
        return ((Network) network).getUuid();
    }

    /**
     * The target of the first mapping whose source is a virtual NIC and whose target vid is valid;
     * null without one.
     */
    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                return InventoryUtils.getExisting(gr, cm.getTargetVid());
            }
        }
        return null;
    }

    /**
     * The first available network with the candidate's id, or null.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * The uuid of the storage container of the vid, or null when the vid resolves to nothing.
     */
    protected String resolveTargetStorage(String storageVid) {
        Identifiable item = InventoryUtils.get(gr, storageVid);
        if (item == null) {
            return null;
        }
        if (item instanceof StorageContainer container) {
            return container.getUuid();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + item);
    }
}
