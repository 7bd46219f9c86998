package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "BDB5CE6E4EB84D3C94FB2809F28C1FBF", id = "rtr12", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtr12 extends AbstractEvent {

    public EventRtr12(String replicaName) {
        setL7Title("notification.rtr12.title", replicaName);
        setL7Description("notification.rtr12.text", replicaName);
    }
}
