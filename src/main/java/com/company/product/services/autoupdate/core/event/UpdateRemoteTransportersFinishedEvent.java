package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

/**
 * This event is sent when the update of the remote transporters finishes
 */
@EventObject(
    uuid = "DD76A53A9BFD43958CE5CABA9D9CC596",
    id = "autoupdate.update.remote.transporters.finished",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class UpdateRemoteTransportersFinishedEvent extends AbstractEvent {

    /**
     * @param updated the transporters that were updated
     * @param total   the count of transporters that were to be updated
     */
    public UpdateRemoteTransportersFinishedEvent(List<TransporterHost> updated, int total, int secondsSpent) {
        setL7Title("autoupdate.event.update.remote.transporters.finished.title");
        setL7Description("autoupdate.event.update.remote.transporters.finished.text", updated.size(), total, RenderingUtils.prettySeconds(secondsSpent));
    }
}
