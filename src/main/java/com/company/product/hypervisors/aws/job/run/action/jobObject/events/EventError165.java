package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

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
 * AWS: the transporter failed while processing an EC2 instance.
 */
@EventObject(uuid = "DFF7AA2614C842BE8D30FCBC80D9F28B", id = "error165", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError165 extends AbstractJobEvent {

    public EventError165(Job job, Identifiable sourceItem, TransporterHost transporter, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem), toVid(transporter));
        setL7Title("notification.error165.title", descriptor.getName(true), sourceItem.getName(), transporter.getName());
        setL7Description("notification.error165.text", toVid(job), job.getName(), toVid(sourceItem), sourceItem.getName(), toVid(transporter), transporter.getName(), reason);
    }
}
