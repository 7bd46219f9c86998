package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "140D85682967429EBEAE4D04523C287F", id = "rtr7", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr7 extends AbstractEvent {

    public EventRtr7(String replicaName, String reason) {
        setL7Title("notification.rtr7.title", replicaName);
        setL7Description("notification.rtr7.text", replicaName, reason);
    }
}
