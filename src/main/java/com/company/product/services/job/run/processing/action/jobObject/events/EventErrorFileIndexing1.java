package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "628B12F738C04C618C1BFEA90DE4DFF2", id = "errorFileIndexing1", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorFileIndexing1 extends AbstractJobEvent {

    public EventErrorFileIndexing1(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceVm));
        setL7Title("notification.errorFileIndexing1.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.errorFileIndexing1.text",
                toVid(job),
                job.getName(),
                toVid(sourceVm),
                sourceVm.getName(),
                reason);
    }
}
