/*
 * Event that records a discovery item update, with text taken from DiscoveryItemEventInfo. The
 * constructor also keeps the item and the isNew flag, and exposes them through getters to code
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

@EventObject(uuid = "2C905082323F547201323F5AAB110001", id = "di.updated",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class DiscoveryItemUpdatedEvent extends AbstractEvent {

    // Stored as given, so it may be null; the title and description do not use it.
    private final DiscoveryItem di;
    private final boolean isNew;

    public DiscoveryItemUpdatedEvent(DiscoveryItemEventInfo discoveryItemEventInfo, Integer secondsSpent, DiscoveryItem di,
            boolean isNew) {
        this.di = di;
        this.isNew = isNew;
        setL7Title("event.di.updated.title", discoveryItemEventInfo.getTitle());
        // The description has the item name, the item type and secondsSpent formatted by
        // RenderingUtils.prettySecondsExact.
        setL7Description("event.di.updated.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType(),
                RenderingUtils.prettySecondsExact(secondsSpent));
    }

    public DiscoveryItem getDi() {
        return di;
    }

    public boolean isNew() {
        return isNew;
    }
}
