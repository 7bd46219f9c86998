package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "F4E8AF61638D3FA2BE33CAA2326A61FB", id = "error191", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError191 extends AbstractJobEvent {

    public EventError191(Job job, Identifiable sourceItem, String value, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error191.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error191.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName(),
                value);
    }
}
