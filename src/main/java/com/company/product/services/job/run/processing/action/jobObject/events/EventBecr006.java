package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "B15F7B1E01DD487A957C0899C823BC3A", id = "becr006", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr006 extends AbstractJobEvent {

    public EventBecr006(Job job, SourceObject jobObject, JobTypeDescriptor descriptor, String backupType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(jobObject.getSourceVid());
        setL7Title("notification.becr006.title", descriptor.getName(true), jobObject.getSourceVid(), descriptor.getSourceObject(false));
        setL7Description("notification.becr006.text",
                toVid(job),
                job.getName(),
                jobObject.getSourceVid(),
                backupType);
    }
}
