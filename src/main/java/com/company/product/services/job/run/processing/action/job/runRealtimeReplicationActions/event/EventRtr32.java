package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "946588030C734729AD0DE6BF920DAA64", id = "rtr32", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr32 extends AbstractJobEvent {

    public EventRtr32(Job job, Identifiable item, JobTypeDescriptor descriptor, TransporterHost transporterHost) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(item), toVid(transporterHost));
        setL7Title("notification.rtr32.title", descriptor.getName(true), item.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.rtr32.text",
                toVid(job),
                job.getName(),
                toVid(item),
                item.getName(),
                toVid(transporterHost),
                transporterHost.getName());
    }
}
