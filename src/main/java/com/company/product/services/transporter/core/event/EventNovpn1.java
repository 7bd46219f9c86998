package com.company.product.services.transporter.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * The transporter could not be used for an item of the job, for the given reason.
 */
@EventObject(uuid = "BF1C0B11FBC507136BE2232636DD3A8F", id = "novpn1", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventNovpn1 extends AbstractJobEvent {

    public EventNovpn1(Job job, Identifiable item, TransporterHost transporterHost, JobTypeDescriptor descriptor, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(item), toVid(transporterHost));
        setL7Title("notification.novpn1.title", descriptor.getName(true), item.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.novpn1.text",
                toVid(job),
                job.getName(),
                toVid(item),
                item.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                reason == null ? "" : reason);
    }
}
