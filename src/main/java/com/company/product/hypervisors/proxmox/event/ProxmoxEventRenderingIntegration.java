package com.company.product.hypervisors.proxmox.event;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Names the objects of Proxmox jobs in their events: VMs (or VM templates), disks, snapshots,
 * storages and nodes.
 */
@Service
public class ProxmoxEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Autowired protected GenericResolver gr;

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        Identifiable object = InventoryUtils.get(gr, sourceVid);
        boolean isVmTemplate = object instanceof VmTemplateAware && ((VmTemplateAware) object).isVmTemplate();

        String keySourceObject = isVmTemplate ? "common.vm_template" : "common.vm";
        return describe(activity, "proxmox", keySourceObject, keySourceObject, "name.proxmox.disk", "name.proxmox.snapshot", "name.proxmox.storage",
                "name.proxmox.host");
    }
}
