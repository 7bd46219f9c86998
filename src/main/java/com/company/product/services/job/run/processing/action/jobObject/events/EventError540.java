/*
 * Builds the job notification for error540 about one source VM. It links the event to the job and
 * to the VM's inventory id. The title names the source job and the VM. The description repeats
 * only the VM name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 540
 */
@EventObject(uuid = "1FC06688B4CC4323895105A396A70903",
    id = "error540", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError540 extends AbstractJobEvent {

    // Every argument is dereferenced without a check, so job, sourceVm and sourceJobDescriptor
    // must be non-null.
    public EventError540(Job job, Identifiable sourceVm, JobTypeDescriptor sourceJobDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM's vid is recorded as related.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error540.title",
            sourceJobDescriptor.getName(true),
            sourceVm.getName());
        setL7Description("notification.error540.text",
            sourceVm.getName());
    }
}
