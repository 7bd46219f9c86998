package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the resolvers whose disks and VM configuration go to the job object's target storage
 * unless a disk has its own mapping, and whose networks are matched by name. A subclass names a
 * target storage and a network to the plugin.
 */
public abstract class AbstractTargetStorageMappingResolver implements MappingResolver {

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

    @Override
    public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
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
     * The first network in list order with the candidate's name, or null.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getName().equals(availableTargetNetwork.getName())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * The identifier of the storage the vid names; null for an invalid vid or a storage that is gone.
     */
    protected String resolveTargetStorage(String storageVid) {
        if (!ValidationUtils.isValidVid(storageVid)) {
            return null;
        }
        Object storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        return resolveTargetStorage(storage);
    }

    /**
     * The identifier under which the plugin knows the existing storage; a storage type the
     * hypervisor does not have is not supported.
     */
    protected abstract String resolveTargetStorage(Object storage);
}
