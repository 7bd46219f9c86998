/*
 * Builds a warning or error job event naming a source and its host, with the title taken from the
 * job type descriptor and both objects added as related inventory ids. Unlike the host-reason
 * variant, it takes no reason. Hosts that MultiTenantUtils reports as assigned get the
 * argument-free mt922 text, and all other hosts get a description with just the host name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F098239A6001E", id = "error146", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError146 extends AbstractJobEvent {
    public EventError146(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor jobTypeDescriptor) {
        // This flag only decides the description; the title and related ids are the same either
        // way.
        boolean isOrganizationManaged = MultiTenantUtils.isAssignedItem(host);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(host));
        setL7Title("notification.error146.title", jobTypeDescriptor.getName(true), sourceVm.getName());

        if (isOrganizationManaged) {
            setL7Description("notification.mt922.text");
        } else {
            setL7Description("notification.error146.text", host.getName());
        }
    }
}
