/*
 * Builds a non-transient job event at warning or error severity that names the job type and the
 * object in its title and the object and host in its description, linked to the job id and the
 * object's vid.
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

@EventObject(id = "error406", uuid = "FA2009A564374C3FAF83809B86DE1B77", supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }, isTransient = false)
public class EventError406 extends AbstractJobEvent {
    // The title arguments go in order: descriptor name, object name, then the descriptor's source
    // object. The description takes the object name and then hostName. Because job, identifiable
    // and descriptor are dereferenced, none of them may be null.
    public EventError406(Job job, Identifiable identifiable, String hostName, JobTypeDescriptor descriptor) {
        setL7Title("notification.error406.title", descriptor.getName(true), identifiable.getName(),
                descriptor.getSourceObject(false));
        setL7Description("notification.error406.text", identifiable.getName(), hostName);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
