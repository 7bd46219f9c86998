package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * AWS: the transporter of the job is not in the region of the items it should process.
 */
@EventObject(uuid = "CC1AA95CCF1A4E37878547A7E76BBEDF", id = "error167", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError167 extends AbstractJobEvent {

    public EventError167(Job job, TransporterHost transporter, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporter));
        setL7Title("notification.error167.title", descriptor.getName(true), transporter.getName());
        setL7Description("notification.error167.text", toVid(job), job.getName(), toVid(transporter), transporter.getName());
    }
}
