package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * AWS: a warning about the job as a whole; the reason is required.
 */
@EventObject(uuid = "B1BFB693478F4D2CA201B7F23773804E", id = "error166", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError166 extends AbstractJobEvent {

    public EventError166(Job job, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error166.title", descriptor.getName(true));
        setL7Description("notification.error166.text", toVid(job), job.getName(), reason);
    }
}
