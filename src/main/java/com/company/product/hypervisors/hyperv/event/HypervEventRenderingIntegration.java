package com.company.product.hypervisors.hyperv.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of Hyper-V jobs in their events: VMs, disks, snapshots, paths and hosts.
 */
@Service
public class HypervEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "hyperv", "common.vm", "common.vm", "name.hyperv.disk", "name.hyperv.snapshot", "name.hyperv.path",
                "name.hyperv.host");
    }
}
