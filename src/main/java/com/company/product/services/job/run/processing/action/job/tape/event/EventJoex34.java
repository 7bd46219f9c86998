package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "ADC697B564A74C65B6C5AC61E9B3CE78", id = "joex34", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex34 extends AbstractJobEvent {

    public EventJoex34(Job job, String actionKind, BackupObject backupObject, String objectKind, long waitTime) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(backupObject));
        setL7Title("notification.joex34.title", toVid(job), job.getName());
        setL7Description("notification.joex34.text",
                toVid(job),
                job.getName(),
                actionKind,
                toVid(backupObject),
                backupObject.getName(),
                objectKind,
                waitTime);
    }
}
