package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the plugin: the backup of a physical machine failed for the given reason.
 */
@EventObject(uuid = "CF86F0A81A29A1787057842CC563A0AC", id = "error214", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError214 extends AbstractJobEvent {

    public EventError214(Job job, Identifiable sourceItem, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error214.title", sourceItem.getName());
        setL7Description("notification.error214.text", InventoryTypeService.toVid(job), job.getName(), InventoryTypeService.toVid(sourceItem), sourceItem.getName(), reason);
    }
}
