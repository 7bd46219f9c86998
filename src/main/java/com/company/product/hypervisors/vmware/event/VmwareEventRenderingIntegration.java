package com.company.product.hypervisors.vmware.event;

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
 * Names the objects of VMware activities in events: VMs or VM templates, virtual disks, snapshots, datastores and ESXi hosts.
 */
@Service
public class VmwareEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Autowired protected GenericResolver gr;

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        Identifiable object = InventoryUtils.get(gr, sourceVid);
        boolean isVmTemplate = object instanceof VmTemplateAware && ((VmTemplateAware) object).isVmTemplate();

        String keySourceObject = isVmTemplate ? "common.vm_template" : "common.vm";
        return describe(activity, "vmware", keySourceObject, keySourceObject, "common.virtual_disk", "name.vmware.snapshot", "name.vmware.datastore",
                "name.vmware.host");
    }
}
