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

@EventObject(uuid = "E1AFB03B108738F88D3942137CED4A42", id = "error302", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError302 extends AbstractJobEvent {

    public EventError302(Job job, SourceObject sourceObject, String value, JobTypeDescriptor descriptor, JobExecution jobExecution) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        setL7Title("notification.error302.title", descriptor.getName(true), sourceObject.getSourceVid(), descriptor.getSourceObject(false));
        setL7Description("notification.error302.text",
                toVid(job),
                job.getName(),
                sourceObject.getSourceVid(),
                value,
                jobExecution.getId());
    }
}
