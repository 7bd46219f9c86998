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
 * Reported by the plugin: a job on a physical machine failed for the given reason.
 */
@EventObject(uuid = "E3E9F2BEB3F89A5E907841895857E33C", id = "error215", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError215 extends AbstractJobEvent {

    public EventError215(Job job, Identifiable sourceItem, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error215.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error215.text", InventoryTypeService.toVid(job), job.getName(), InventoryTypeService.toVid(sourceItem), sourceItem.getName(), reason);
    }
}
