package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the plugin: a job on a physical machine was stopped on the machine.
 */
@EventObject(uuid = "ED894550D47C84A7E2D5DFA9B4B82CBC", id = "error254", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError254 extends AbstractJobEvent {

    public EventError254(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error254.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error254.text", InventoryTypeService.toVid(job), job.getName(), InventoryTypeService.toVid(sourceItem), sourceItem.getName());
    }
}
