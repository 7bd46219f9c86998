package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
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

/**
 * Base resolver for Hyper-V mappings. A Hyper-V target storage is a path (folder) on the target
 * host: disks and the VM configuration go to the folder of the job object's target storage unless
 * a disk has its own mapping. Networks are virtual switches, named by their instance id.
 */
public abstract class AbstractMappingResolver implements MappingResolver {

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

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return ((Network) network).getUuid();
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
     * The folder of the path the vid names; null for an invalid vid or a path that is gone.
     */
    protected String resolveTargetStorage(String storageVid) {
        if (!ValidationUtils.isValidVid(storageVid)) {
            return null;
        }
        Object storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof Path) {
            return ((Path) storage).getName();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
