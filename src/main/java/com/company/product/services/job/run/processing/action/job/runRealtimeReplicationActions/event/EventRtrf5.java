package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "D8455505F4CD4748B9F3EB11369427AC", id = "rtrf5", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrf5 extends AbstractJobEvent {

    public EventRtrf5(Job job, String replicaName, TransporterHost transporterHost) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost));
        setL7Title("notification.rtrf5.title", toVid(job), job.getName());
        setL7Description("notification.rtrf5.text",
                toVid(job),
                job.getName(),
                replicaName,
                toVid(transporterHost),
                transporterHost.getName());
    }
}
