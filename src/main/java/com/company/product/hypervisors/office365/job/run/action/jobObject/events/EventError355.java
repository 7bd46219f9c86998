package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "D54266AC4F193931B76B975B670AE05C", id = "error355", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError355 extends AbstractJobEvent {

    public EventError355(Job job, O365Item sourceItem) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error355.title", sourceItem.getName());
        setL7Description("notification.error355.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName());
    }
}
