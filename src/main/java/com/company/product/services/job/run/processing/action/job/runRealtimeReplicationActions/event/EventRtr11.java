package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "D2D3F1ECBCC8496F8D86FCA88D6468E3", id = "rtr11", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr11 extends AbstractEvent {

    public EventRtr11(String replicaName) {
        setL7Title("notification.rtr11.title", replicaName);
        setL7Description("notification.rtr11.text", replicaName);
    }
}
