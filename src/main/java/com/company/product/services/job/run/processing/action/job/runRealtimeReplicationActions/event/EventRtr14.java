package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "BCB94015AFD9406482279CB83559E5A3", id = "rtr14", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr14 extends AbstractEvent {

    public EventRtr14(String replicaName) {
        setL7Title("notification.rtr14.title", replicaName);
        setL7Description("notification.rtr14.text", replicaName);
    }
}
