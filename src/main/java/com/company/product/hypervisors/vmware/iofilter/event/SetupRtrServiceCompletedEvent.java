package com.company.product.hypervisors.vmware.iofilter.event;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Told when the setup of the real-time replication service (the I/O filter) on a cluster has
 * ended, with the status its activity ended in.
 */
@EventObject(uuid = "15D68172CE64455788619B6ADA22FE2A", id = "vmware.iofilter.setup.completed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class SetupRtrServiceCompletedEvent extends AbstractEvent {

    public SetupRtrServiceCompletedEvent(String clusterName, Activity.STATUS status) {
        setL7Title("vmware.event.iofilter.setup.completed.title", clusterName);
        setL7Description("vmware.event.iofilter.setup.completed.text." + status.name().toLowerCase(), clusterName);
    }
}
