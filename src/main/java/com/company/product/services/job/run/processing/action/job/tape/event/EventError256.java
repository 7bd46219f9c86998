package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "A25D4D0813074F419CD2A60E1A88C94E", id = "error256", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError256 extends AbstractJobEvent {

    public EventError256(Job job, TapeDevice tapeDevice) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(tapeDevice));
        setL7Title("notification.error256.title", toVid(job), job.getName());
        setL7Description("notification.error256.text",
                toVid(job),
                job.getName(),
                toVid(tapeDevice),
                tapeDevice.getName());
    }
}
