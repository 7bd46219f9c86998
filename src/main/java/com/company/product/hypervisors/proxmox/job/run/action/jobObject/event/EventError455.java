/*
 * Builds a non-transient job event at warning or error severity whose title names the job type and
 * object and whose description pairs the object name with a free-text reason, linked to the job id
 * and the object's vid.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error455", uuid = "3F8D0A6C51E24B7B9C4E2D8A7F19E455", supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }, isTransient = false)
public class EventError455 extends AbstractJobEvent {
    // reason is passed unchanged as the second description argument, and because job, identifiable
    // and descriptor are dereferenced, none of them may be null.
    public EventError455(Job job, Identifiable identifiable, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error455.title", descriptor.getName(true), identifiable.getName());
        setL7Description("notification.error455.text", identifiable.getName(), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
