package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "26B8BD4CDA673415A2FD76E12117F59B", id = "error359", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError359 extends AbstractJobEvent {

    public EventError359(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error359.title", job.getName());
        setL7Description("notification.error359.text",
                toVid(job),
                job.getName());
    }
}
