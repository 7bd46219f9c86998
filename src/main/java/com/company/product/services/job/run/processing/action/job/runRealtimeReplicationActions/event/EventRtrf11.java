package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "0AC7BDF79E2B4080BAC367BB6D8CAB0E", id = "rtrf11", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrf11 extends AbstractJobEvent {

    public EventRtrf11(Job job, String replicaName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.rtrf11.title", toVid(job), job.getName());
        setL7Description("notification.rtrf11.text", toVid(job), job.getName(), replicaName);
    }
}
