package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * AWS: a warning about an EC2 instance during the job; the reason comes from the plugin.
 */
@EventObject(uuid = "F01530D3CEF6480CAF34856A4C79851D", id = "error160", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError160 extends AbstractJobEvent {

    public EventError160(Job job, Identifiable sourceItem, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error160.title", sourceItem.getName());
        setL7Description("notification.error160.text", toVid(job), job.getName(), toVid(sourceItem), sourceItem.getName(), reason);
    }
}
