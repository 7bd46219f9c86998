package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "86BD1A51817B498883DC944336CD6EA4", id = "error252", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError252 extends AbstractJobEvent {

    public EventError252(Job job, I18nKey actionName, TapeCartridge tapeCartridge) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(tapeCartridge));
        setL7Title("notification.error252.title", toVid(job), job.getName());
        setL7Description("notification.error252.text",
                toVid(job),
                job.getName(),
                actionName,
                toVid(tapeCartridge),
                tapeCartridge.getName());
    }
}
