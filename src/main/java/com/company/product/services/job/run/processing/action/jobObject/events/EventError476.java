/*
 * Builds the job notification for error476 about a source VM, linked to the job and to the VM's
 * inventory id. The title names the source job and the VM. The description names the VM and the
 * cluster text the caller passes in.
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
 * Event for error 476
 */
@EventObject(uuid = "3D6C1F2A8B4E47A19C05E7D2114F8B63",
    id = "error476", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError476 extends AbstractJobEvent {

    // parsedCluster is passed to the description as given, with no null check or formatting here.
    // job, sourceVm and sourceJobDescriptor must be non-null.
    public EventError476(Job job, Identifiable sourceVm, String parsedCluster, JobTypeDescriptor sourceJobDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error476.title",
            sourceJobDescriptor.getName(true),
            sourceVm.getName());
        setL7Description("notification.error476.text",
            sourceVm.getName(),
            parsedCluster);
    }
}
