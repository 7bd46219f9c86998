package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the database could not be cleaned up before the product update
 */
@EventObject(
    uuid = "CC258412A05A4FC48143B26DE5930414",
    id = "autoupdate.database.cleanup.failed",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class DatabaseCleanupFailedEvent extends AbstractEvent {

    public DatabaseCleanupFailedEvent() {
        setL7Title("autoupdate.alarm.database.cleanup.failed.title");
        setL7Description("autoupdate.alarm.database.cleanup.failed.text");
    }
}
