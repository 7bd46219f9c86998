package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "A856EAC9945B40218648E673BB854E1D", id = "becr009", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr009 extends AbstractJobEvent {

    public EventBecr009(Job job,
            Identifiable sourceItem,
            JobTypeDescriptor descriptor,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem), toVid(sourceTransporter), toVid(targetTransporter));
        setL7Title("notification.becr009.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.becr009.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName(),
                toVid(sourceTransporter),
                sourceTransporter.getName(),
                toVid(targetTransporter),
                targetTransporter.getName());
    }
}
