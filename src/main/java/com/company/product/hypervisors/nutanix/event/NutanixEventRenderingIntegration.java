package com.company.product.hypervisors.nutanix.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of Nutanix AHV jobs in their events: VMs, disks, snapshots, storage containers
 * and hosts.
 */
@Service
public class NutanixEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "nutanix", "common.vm", "common.vm", "name.nutanix.disk", "name.nutanix.snapshot", "name.nutanix.storage",
                "name.nutanix.host");
    }
}
