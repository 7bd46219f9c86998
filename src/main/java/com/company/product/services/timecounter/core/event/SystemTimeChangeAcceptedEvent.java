package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "D7056AB9E83B9831533711CBB2DB9783",
        id = "timecounter.system.time.change.accepted",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SystemTimeChangeAcceptedEvent extends AbstractEvent {

    public SystemTimeChangeAcceptedEvent() {
        setL7Title("event.timecounter.system.time.change.accepted.title");
        setL7Description("event.timecounter.system.time.change.accepted.text");
    }
}
