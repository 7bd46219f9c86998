package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the plugin: the snapshot of a physical machine could not be created.
 */
@EventObject(uuid = "E1B3CAF096FF32CB6E5E33158DB60E08", id = "error244", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError244 extends AbstractJobEvent {

    public EventError244(Job job, Identifiable sourceItem) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error244.title", sourceItem.getName());
        setL7Description("notification.error244.text", InventoryTypeService.toVid(job), job.getName(), InventoryTypeService.toVid(sourceItem), sourceItem.getName());
    }
}
