package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

import org.springframework.stereotype.Service;

/**
 * Names the objects of what belongs to no hypervisor ({@code HvType.NONE}) in events: the jobs of
 * backups in repositories, such as a recovery of backups from tape. Their items are backups with
 * their recovery points; where an item is a backup of a hypervisor, the events take the names of
 * that hypervisor's objects (EventRenderingService).
 */
@Service
public class NoHypervisorEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        return describe(activity, "none", "common.backup", "common.backup", "common.virtual_disk", "name.savepoint", "common.storage",
                "common.host");
    }
}
