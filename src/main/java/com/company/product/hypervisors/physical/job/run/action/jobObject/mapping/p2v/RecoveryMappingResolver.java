package com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
 * Mapping resolver for recovering a physical machine's backup to a VMware VM (flash boot): disks
 * and the VM configuration go to VMware datastores and NICs connect to VMware networks, both named
 * by their managed object ids. The source disks and NICs are those of the physical machine.
 */
@Component("PhysicalToVmwareRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    @Autowired
    private GenericResolver gr;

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

    @Override
    public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return ((Network) network).getMorId();
    }

    /**
     * The target of the first NIC mapping with a valid target vid, or null.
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
     * The first accessible network in list order with the candidate's name, or null.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net available : availableTargetNetworks) {
            if (candidate.getName().equals(available.getName())
                    && (!(available instanceof Network) || ((Network) available).isAccessible())) {
                return available;
            }
        }
        return null;
    }

    /**
     * The managed object id of the datastore the vid names; null for an invalid vid or a
     * datastore that is gone.
     */
    private String resolveTargetStorage(String storageVid) {
        if (!ValidationUtils.isValidVid(storageVid)) {
            return null;
        }
        Object storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof Datastore) {
            return ((Datastore) storage).getMorId();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
