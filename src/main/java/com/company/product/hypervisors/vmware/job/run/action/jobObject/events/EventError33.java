package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "DBD4DA26B023455B95DA86DBC68518B1", id = "error33", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError33 extends AbstractJobEvent {

    // The target is named by its name and vid, as it may not be in the inventory yet.
    public EventError33(Job job, String targetName, String targetVid) {
        setJobInfo(EventJobInfo.create(job.getId()));
        if (targetVid != null) {
            setRelatedVids(targetVid);
        }
        setL7Title("notification.error33.title", targetName);
        setL7Description("notification.error33.text",
                toVid(job),
                job.getName(),
                targetVid,
                targetName);
    }
}
