package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "A6E866383B51476CB17D4F65DD87C51C", id = "rtrf14", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrf14 extends AbstractJobEvent {

    public EventRtrf14(Job job, String replicaName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.rtrf14.title", toVid(job), job.getName());
        setL7Description("notification.rtrf14.text", toVid(job), job.getName(), replicaName);
    }
}
