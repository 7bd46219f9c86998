package com.company.product.services.selfbackup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8E789679F5D3D929836D72F4CD726589",
        id = "selfbackup.backup.system.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR})
public class BackupSystemFailedAlarm extends AbstractEvent {

    /**
     * The reason is a text or a message key with its arguments.
     */
    public BackupSystemFailedAlarm(String processUuid, Object reason, int durationSeconds) {
        setL7Title("event.selfbackup.backup.system.failed.title");
        setL7Description("event.selfbackup.backup.system.failed.text", getReason(reason), durationSeconds, processUuid);
    }
}
