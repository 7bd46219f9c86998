package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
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

/**
 * Base resolver for VMware mappings. A VMware target storage is a datastore, named to the plugin
 * by its MOR id; a datastore cluster stands for its accessible datastore with the most free space.
 * Networks are port groups, named by their MOR id.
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
     * The MOR id of the datastore the vid names; null for an invalid vid or a storage that is gone.
     */
    protected String resolveTargetStorage(String storageVid) {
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
        if (storage instanceof DatastoreCluster) {
            Datastore best = null;
            for (Datastore datastore : gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", storage)) {
                if (datastore.isAccessible() && (best == null || datastore.getFreeSpace() > best.getFreeSpace())) {
                    best = datastore;
                }
            }
            return best == null ? null : best.getMorId();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
