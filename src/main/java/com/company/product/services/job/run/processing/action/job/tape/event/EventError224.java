package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "6CEA979D85104DB79CBCDACCAE81E14C", id = "error224", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError224 extends AbstractJobEvent {

    public EventError224(Job job, TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(tapeDevice), toVid(tapeCartridge));
        setL7Title("notification.error224.title", toVid(job), job.getName());
        setL7Description("notification.error224.text",
                toVid(job),
                job.getName(),
                toVid(tapeDevice),
                tapeDevice.getName(),
                toVid(tapeCartridge),
                tapeCartridge.getName());
    }
}
