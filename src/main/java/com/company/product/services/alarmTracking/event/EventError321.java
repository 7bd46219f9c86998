package com.company.product.services.alarmTracking.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when a host, cluster or discovery item runs a version that the product does not support.
 */
@EventObject(uuid = "0CEEF630450447F3B6ECDCD5C536216D",
             id = "error321",
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                    PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class EventError321 extends AbstractEvent {

    public EventError321(String itemName, String version) {
        super();
        setL7Title("notification.error321.title");
        setL7Description("notification.error321.text", itemName, version);
    }
}
