package com.company.product.hypervisors.vcloud.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import org.springframework.stereotype.Service;

/**
 * Names the objects of VMware Cloud Director jobs in their events: vApps and VMs, virtual disks,
 * snapshots, datastores and hosts.
 */
@Service
public class VcloudEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "vcloud", sourceVid != null && InventoryTypeService.isVm(sourceVid) ? "name.vcloud.vm" : "name.vcloud.vapp",
                "name.vcloud.vapp", "name.vcloud.virtual.disk", "name.vcloud.snapshot", "name.vcloud.datastore", "name.vcloud.host");
    }
}
