package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "34A2CDB259084DBB85E129BF52A142A6", id = "rtr27", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr27 extends AbstractJobEvent {

    public EventRtr27(Job job, Identifiable item) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(item));
        setL7Title("notification.rtr27.title", toVid(job), job.getName());
        setL7Description("notification.rtr27.text", toVid(job), job.getName(), toVid(item), item.getName());
    }
}
