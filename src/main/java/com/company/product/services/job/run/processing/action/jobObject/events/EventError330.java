/*
 * Builds a critical job event saying a source could not be processed because another object and
 * job are blocking it. The public constructor delegates to a private one that sets the job id, the
 * title and the source as the only related inventory id. It then adds the description itself.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EF241CC38C10141AB38C8D60001", id = "error330", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError330 extends AbstractJobEvent {
    // The blocking object appears in the text by its name and by its human display type from
    // InventoryTypeService. It is not added to the related ids.
    public EventError330(final Job job, final Identifiable source, final Identifiable blockingObject,
                         final String blockingJobName, final JobTypeDescriptor jobTypeDescriptor) {
        this(job, source, jobTypeDescriptor);
        setL7Description("notification.error330.text", blockingObject.getName(),
                InventoryTypeService.getHumanDisplayName(blockingObject), blockingJobName);
    }

    private EventError330(final Job job, final Identifiable source, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source));
        setL7Title("notification.error330.title", jobTypeDescriptor.getName(true), source.getName(),
                jobTypeDescriptor.getSourceObject(false));
    }
}
