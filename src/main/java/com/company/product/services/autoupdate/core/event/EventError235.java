package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the product update failed for lack of free disk space
 */
@EventObject(
    uuid = "994284699164466283B944F4DF4DF2F0",
    id = "error235",
    isTransient = false,
    dismissible = true,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError235 extends AbstractEvent {

    public EventError235() {
        setL7Title("notification.error235.title");
        setL7Description("notification.error235.text");
    }
}
