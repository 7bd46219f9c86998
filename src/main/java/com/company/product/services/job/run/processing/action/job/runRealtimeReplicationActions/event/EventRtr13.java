package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "0CE72C8D73C24CAE838D3A024C6AE444", id = "rtr13", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr13 extends AbstractEvent {

    public EventRtr13(String replicaName) {
        setL7Title("notification.rtr13.title", replicaName);
        setL7Description("notification.rtr13.text", replicaName);
    }
}
