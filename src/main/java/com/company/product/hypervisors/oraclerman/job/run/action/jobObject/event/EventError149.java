package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * The backup of a database failed because its archived logs could not be backed up; the reason
 * is the RMAN error.
 */
@EventObject(uuid = "6D0B7E54A1C34F2F9E3B8A61C2D4F149", id = "error149", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError149 extends AbstractJobEvent {

    public EventError149(Job job, Identifiable database, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(database));
        setL7Title("notification.error149.title", database.getName());
        setL7Description("notification.error149.text",
                toVid(job),
                job.getName(),
                toVid(database),
                database.getName(),
                reason);
    }
}
