package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * The product's disk has less free space than the product needs.
 */
@EventObject(uuid = "5E2B8D4F1A6C4E9B8D3F7A2C6E1B9D47",
             id = "error239",
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                    PlatformEventConstants.SEVERITY.ERROR,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class EventError239 extends AbstractEvent {

    public EventError239(long freeBytes, long requiredBytes) {
        setL7Title("notification.error239.title");
        setL7Description("notification.error239.text", RenderingUtils.prettyBytes(freeBytes), RenderingUtils.prettyBytes(requiredBytes));
    }
}
