package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "EDA93677659245B69C5737770C261270", id = "rtr36", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr36 extends AbstractJobEvent {

    public EventRtr36(Job job, Identifiable item) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(item));
        setL7Title("notification.rtr36.title", toVid(job), job.getName());
        setL7Description("notification.rtr36.text", toVid(job), job.getName(), toVid(item), item.getName());
    }
}
