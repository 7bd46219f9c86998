/*
 * Event that records a failed discovery item update, with text taken from DiscoveryItemEventInfo.
 * The constructor also keeps the item and the isNew flag, and exposes them through getters to code
 * that handles the event. The info argument is dereferenced with no null check, so it must be
 * non-null.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "67E03EF0F06D11EC8EA00242AC120002", id = "di.update.failed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemUpdateFailedEvent extends AbstractEvent {

    // Stored as given, so it may be null; the title and description do not use it.
    private final DiscoveryItem di;
    private final boolean isNew;

    public DiscoveryItemUpdateFailedEvent(DiscoveryItemEventInfo discoveryItemEventInfo, Integer secondsSpent,
            DiscoveryItem di, boolean isNew) {
        this.di = di;
        this.isNew = isNew;
        setL7Title("event.di.update.failed.title", discoveryItemEventInfo.getTitle());
        // The description has the item name, the item type and secondsSpent formatted by
        // RenderingUtils.prettySecondsExact.
        setL7Description("event.di.update.failed.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType(),
                RenderingUtils.prettySecondsExact(secondsSpent));
    }

    public DiscoveryItem getDi() {
        return di;
    }

    public boolean isNew() {
        return isNew;
    }
}
