package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

/**
 * Mapping resolver for Proxmox recovery: the default target storage is the job object's target
 * storage, and the default network is the target of its first NIC mapping.
 */
@Component("ProxmoxRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    /**
     * Uses the target of the first mapping whose source is a virtual NIC and whose target vid is
     * valid. Later NIC mappings are ignored. With no such mapping the result is null.
     */
    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        String defaultTargetNetwork = null;

        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                defaultTargetNetwork = cm.getTargetVid();
                break;
            }
        }

        Network network = null;

        if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
            network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
        }

        return network;
    }
}
