/*
 * Builds the job notification for error477 about one source VM, linked to the job and to the VM's
 * inventory id. The title names the source job and the VM. The description repeats only the VM
 * name.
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
 * Event for error 477
 */
@EventObject(uuid = "7B1D9E4C06A24F35B8E7C31FD5920A88",
    id = "error477", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError477 extends AbstractJobEvent {

    // job, sourceVm and sourceJobDescriptor are used without null checks, so each must be
    // supplied.
    public EventError477(Job job, Identifiable sourceVm, JobTypeDescriptor sourceJobDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the VM is recorded as related; no repository or target object is attached.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error477.title",
            sourceJobDescriptor.getName(true),
            sourceVm.getName());
        setL7Description("notification.error477.text",
            sourceVm.getName());
    }
}
