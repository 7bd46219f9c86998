/*
 * Recovery variant that supplies the default target storage and default target network from the
 * source object. Storage comes from the object's target storage vid through the base lookup. The
 * network is taken from the first component mapping that maps a virtual NIC to a valid target vid.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vme.discovery.core.model.VmeNetwork;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Component;

@Component("VmeRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        String defaultTargetNetwork = null;

        // Stops at the first NIC mapping with a valid target; later NIC mappings are never
        // consulted.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                defaultTargetNetwork = cm.getTargetVid();
                break;
            }
        }

        VmeNetwork network = null;

        // When no NIC mapping qualified, the value stays null and so does the returned network.
        if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
            network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
        }

        return network;
    }
}
