package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "AB7D664B67EB302D8D26211AEC11360C", id = "error327", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError327 extends AbstractJobEvent {

    public EventError327(Job job, String value, SourceObject sourceObject, JobExecution jobExecution) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        setL7Title("notification.error327.title", sourceObject.getSourceVid());
        setL7Description("notification.error327.text",
                toVid(job),
                job.getName(),
                value,
                sourceObject.getSourceVid(),
                jobExecution.getId());
    }
}
