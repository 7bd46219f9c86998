package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "A19E1E89A87143769A8AF7B47A80B084", id = "error189", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError189 extends AbstractJobEvent {

    public EventError189(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error189.title", toVid(job), job.getName());
        setL7Description("notification.error189.text", toVid(job), job.getName());
    }
}
