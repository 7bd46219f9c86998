package com.company.product.hypervisors.nas.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of NAS jobs in their events: a file share is backed up whole, so it stands for
 * the disk as well.
 */
@Service
public class NasEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "nas", "name.file.share", "name.file.share", "name.file.share", "name.file.share.snapshot", "common.storage",
                "common.host");
    }
}
