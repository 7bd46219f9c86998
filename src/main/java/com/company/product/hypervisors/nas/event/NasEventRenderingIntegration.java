package com.company.product.hypervisors.nas.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Names the objects of NAS jobs in their events: file shares, which have no disks or snapshots of
 * their own.
 */
@Service
public class NasEventRenderingIntegration extends AbstractEventRenderingIntegration
{
    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid)
    {
        return describe(activity, "nas", "name.file.share", "name.file.share", null, null, "common.storage", "common.host");
    }
}
