/*
 * Builds a non-transient job event at warning or error severity about disks on a storage, linked
 * to the job id and the affected object's vid.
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

@EventObject(id = "error534", uuid = "AFEE833BDEA34DE1B4ED42CBD7AC7E3E", supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }, isTransient = false)
public class EventError534 extends AbstractJobEvent {
    // diskNames arrives as one preformatted string and comes first in the description, before the
    // object name and storageName. The title takes the descriptor name, the object name and the
    // descriptor's source object. Because job, identifiable and descriptor are dereferenced, none
    // of them may be null.
    public EventError534(Job job, Identifiable identifiable, String diskNames, String storageName,
            JobTypeDescriptor descriptor) {
        setL7Title("notification.error534.title", descriptor.getName(true), identifiable.getName(),
                descriptor.getSourceObject(false));
        setL7Description("notification.error534.text", diskNames, identifiable.getName(), storageName);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
