package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "5884DD82E22E3DED93E388AFE1FB08F7", id = "error276", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError276 extends AbstractJobEvent {

    public EventError276(Job job, SourceObject sourceObject, String value, JobTypeDescriptor descriptor, JobExecution jobExecution) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        setL7Title("notification.error276.title", descriptor.getName(true), sourceObject.getSourceVid(), descriptor.getSourceObject(false));
        setL7Description("notification.error276.text",
                toVid(job),
                job.getName(),
                sourceObject.getSourceVid(),
                value,
                jobExecution.getId());
    }
}
