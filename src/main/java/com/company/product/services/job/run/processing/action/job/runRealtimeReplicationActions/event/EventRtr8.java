package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "DFE817EDC36F413B9B63B3981EE4FBEC", id = "rtr8", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr8 extends AbstractEvent {

    public EventRtr8(String replicaName) {
        setL7Title("notification.rtr8.title", replicaName);
        setL7Description("notification.rtr8.text", replicaName);
    }
}
