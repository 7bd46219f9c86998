package com.company.product.services.transporter.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * The connection to the transporter was lost while processing an item of the job.
 */
@EventObject(uuid = "B731DBFB2234B4EB221CAAA6E6B3E131", id = "novpn12", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventNovpn12 extends AbstractJobEvent {

    public EventNovpn12(Job job, Identifiable item, TransporterHost transporterHost, JobTypeDescriptor descriptor, Throwable cause) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(item), toVid(transporterHost));
        setL7Title("notification.novpn12.title", descriptor.getName(true), item.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.novpn12.text",
                toVid(job),
                job.getName(),
                toVid(item),
                item.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                cause == null ? "" : Utils.getDescription(cause));
    }
}
