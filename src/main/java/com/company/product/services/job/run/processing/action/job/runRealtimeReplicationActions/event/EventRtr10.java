package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A77CD2B3E40D470EBB759109F856F90F", id = "rtr10", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr10 extends AbstractEvent {

    public EventRtr10(String replicaName, String reason) {
        setL7Title("notification.rtr10.title", replicaName);
        setL7Description("notification.rtr10.text", replicaName, reason);
    }
}
