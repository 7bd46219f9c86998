package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;

@EventObject(uuid = "4E5F3B7A9C2D4E1F8A6B0C3D5E7F9A1B", id = "di.update.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class DiscoveryItemUpdateStartedEvent extends AbstractEvent {

    // discoveryItemEventInfo must not be null.
    public DiscoveryItemUpdateStartedEvent(DiscoveryItemEventInfo discoveryItemEventInfo) {
        setL7Title("event.di.update.started.title", discoveryItemEventInfo.getTitle());
        setL7Description("event.di.update.started.text", discoveryItemEventInfo.getName(), discoveryItemEventInfo.getItemType());
    }
}
