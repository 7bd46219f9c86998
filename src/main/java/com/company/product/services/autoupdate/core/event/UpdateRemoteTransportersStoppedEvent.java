package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

/**
 * This event is sent when the update of the remote transporters was stopped
 */
@EventObject(
    uuid = "B60987A7A4404BEB800A9D7F3EFC7530",
    id = "autoupdate.update.remote.transporters.stopped",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class UpdateRemoteTransportersStoppedEvent extends AbstractEvent {

    /**
     * @param updated the transporters that were updated before the stop
     */
    public UpdateRemoteTransportersStoppedEvent(List<TransporterHost> updated, int secondsSpent) {
        setL7Title("autoupdate.event.update.remote.transporters.stopped.title");
        setL7Description("autoupdate.event.update.remote.transporters.stopped.text", updated.size(), RenderingUtils.prettySeconds(secondsSpent));
    }
}
