package com.company.product.hypervisors.physical.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of physical machine jobs in their events: machines, disks, volume snapshots
 * and volumes; the machine is its own host.
 */
@Service
public class PhysicalEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "physical", "name.physical.machine", "name.physical.machine", "name.physical.disk",
                "name.physical.volume.snapshot", "name.physical.volume", "name.physical.machine");
    }
}
