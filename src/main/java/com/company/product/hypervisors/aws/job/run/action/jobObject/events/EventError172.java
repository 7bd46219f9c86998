package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * AWS: a warning about the recovery points of an EC2 instance.
 */
@EventObject(uuid = "7F772CAEBD5041388D0ECC5878863F85", id = "error172", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError172 extends AbstractJobEvent {

    public EventError172(Job job, Identifiable sourceItem, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error172.title", sourceItem.getName());
        setL7Description("notification.error172.text", toVid(job), job.getName(), toVid(sourceItem), sourceItem.getName(), reason);
    }
}
