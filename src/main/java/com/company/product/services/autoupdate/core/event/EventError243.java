package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the service could not be stopped for the product update
 */
@EventObject(
    uuid = "5E878180FF4249769BF9A6F3CBC08876",
    id = "error243",
    isTransient = false,
    dismissible = true,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError243 extends AbstractEvent {

    public EventError243() {
        setL7Title("notification.error243.title");
        setL7Description("notification.error243.text");
    }
}
