package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "41C2BECB23EA3BCDA6561A64F59281F8", id = "error3131", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError3131 extends AbstractJobEvent {

    public EventError3131(Job job, String discoveryItemName, int discoveryItemCount) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error3131.title", discoveryItemName);
        setL7Description("notification.error3131.text",
                toVid(job),
                job.getName(),
                discoveryItemName,
                discoveryItemCount);
    }
}
