package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product's Java process may use less memory than the product needs.
 */
@EventObject(uuid = "9D4A2F6B8E1C4A7D9B3E5F1A7C2D8B63",
             id = "mnt002",
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                                    PlatformEventConstants.SEVERITY.WARNING})
public class NotEnoughMemoryAlarm extends AbstractEvent {

    public NotEnoughMemoryAlarm(long maxHeapMb, long requiredMb) {
        setL7Title("notification.mnt002.title");
        setL7Description("notification.mnt002.text", maxHeapMb, requiredMb);
    }
}
