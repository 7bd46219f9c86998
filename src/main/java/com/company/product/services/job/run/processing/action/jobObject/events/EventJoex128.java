package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "FBD19C15D67F42BEB2A775D2BD60CBF3", id = "joex128", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex128 extends AbstractJobEvent {

    public EventJoex128(Job job, BackupObject backupObject, TapeCartridge tapeCartridge) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(backupObject), toVid(tapeCartridge));
        setL7Title("notification.joex128.title", toVid(job), job.getName());
        setL7Description("notification.joex128.text",
                toVid(job),
                job.getName(),
                toVid(backupObject),
                backupObject.getName(),
                toVid(tapeCartridge),
                tapeCartridge.getName());
    }
}
