package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "E96EB1B5652B4F428F4E6842E4E415AB", id = "rtr17", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr17 extends AbstractEvent {

    public EventRtr17(String replicaName) {
        setL7Title("notification.rtr17.title", replicaName);
        setL7Description("notification.rtr17.text", replicaName);
    }
}
