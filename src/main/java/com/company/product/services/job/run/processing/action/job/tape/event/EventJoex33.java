package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "96C2B008FAA64AE8817C207CDA4AEEB3", id = "joex33", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex33 extends AbstractJobEvent {

    public EventJoex33(Job job,
            BackupObject backupObject,
            String objectKind,
            TapeCartridge tapeCartridge,
            long waitTimeout) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(backupObject), toVid(tapeCartridge));
        setL7Title("notification.joex33.title", toVid(job), job.getName());
        setL7Description("notification.joex33.text",
                toVid(job),
                job.getName(),
                toVid(backupObject),
                backupObject.getName(),
                objectKind,
                toVid(tapeCartridge),
                tapeCartridge.getName(),
                waitTimeout);
    }
}
