package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "BAD276C9D84B4A57A6152B5DACE95764", id = "errorFileIndexing2", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorFileIndexing2 extends AbstractJobEvent {

    public EventErrorFileIndexing2(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceVm));
        setL7Title("notification.errorFileIndexing2.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.errorFileIndexing2.text",
                toVid(job),
                job.getName(),
                toVid(sourceVm),
                sourceVm.getName(),
                reason);
    }
}
