package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "B946D432AD6D405EADEBB787B2EA1223", id = "error219", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError219 extends AbstractJobEvent {

    public EventError219(Job job, String targetName, String targetItemVid) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error219.title", toVid(job), job.getName());
        setL7Description("notification.error219.text", toVid(job), job.getName(), targetName, targetItemVid);
    }
}
