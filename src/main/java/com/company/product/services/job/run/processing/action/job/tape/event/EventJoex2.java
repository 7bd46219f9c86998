package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "1AB08A64BAC24F61AAE888D647AB482A", id = "joex2", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex2 extends AbstractJobEvent {

    public EventJoex2(Job job, TapeDevice tapeDevice, Object reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(tapeDevice));
        setL7Title("notification.joex2.title", toVid(job), job.getName());
        setL7Description("notification.joex2.text",
                toVid(job),
                job.getName(),
                toVid(tapeDevice),
                tapeDevice.getName(),
                reason);
    }
}
