package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "201CAF6DFEAE4995B6E8526861722D5B", id = "rtrf3", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventRtrf3 extends AbstractEvent {

    public EventRtrf3(String replicaName) {
        setL7Title("notification.rtrf3.title", replicaName);
        setL7Description("notification.rtrf3.text", replicaName);
    }
}
