package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * AWS: the job could not process an EC2 instance.
 */
@EventObject(uuid = "6A38B049404246BF862F5F764B3D10F6", id = "error161", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError161 extends AbstractJobEvent {

    public EventError161(Job job, Identifiable sourceItem, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error161.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.error161.text", toVid(job), job.getName(), toVid(sourceItem), sourceItem.getName(), reason);
    }
}
