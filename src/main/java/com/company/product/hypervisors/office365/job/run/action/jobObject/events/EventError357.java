package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "DB20E048D450364683CF91D67E64EAC4", id = "error357", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError357 extends AbstractJobEvent {

    public EventError357(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error357.title", job.getName());
        setL7Description("notification.error357.text",
                toVid(job),
                job.getName());
    }
}
