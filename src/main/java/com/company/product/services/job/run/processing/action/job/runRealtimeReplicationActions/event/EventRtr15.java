package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A7814E40DBC649D6A4D5AF04B2DB16C1", id = "rtr15", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr15 extends AbstractEvent {

    public EventRtr15(String replicaName) {
        setL7Title("notification.rtr15.title", replicaName);
        setL7Description("notification.rtr15.text", replicaName);
    }
}
