package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "7C8EF0B5D918364DA63A646847A0EE86", id = "error328", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError328 extends AbstractJobEvent {

    public EventError328(Job job, SourceObject sourceObject) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        setL7Title("notification.error328.title", sourceObject.getSourceVid());
        setL7Description("notification.error328.text",
                toVid(job),
                job.getName(),
                sourceObject.getSourceVid());
    }
}
