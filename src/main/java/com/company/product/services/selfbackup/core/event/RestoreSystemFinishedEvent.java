package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "F4DC15A3340989E8AB542D023DFAB0CF",
        id = "selfbackup.restore.system.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class RestoreSystemFinishedEvent extends AbstractEvent {

    /**
     * The product was restored from the self-backup named by the process uuid.
     */
    public RestoreSystemFinishedEvent(String processUuid, int durationSeconds) {
        setL7Title("event.selfbackup.restore.system.finished.title");
        setL7Description("event.selfbackup.restore.system.finished.text", durationSeconds, processUuid);
    }
}
