package com.company.product.services.alarmTracking.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when a protected machine runs under a version that the product does not support.
 */
@EventObject(uuid = "B7819DDBF5EA4FB2B7421EB916DE1DB4",
             id = "error364",
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                    PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class EventError364 extends AbstractEvent {

    public EventError364(String itemName, String version) {
        super();
        setL7Title("notification.error364.title");
        setL7Description("notification.error364.text", itemName, version);
    }
}
