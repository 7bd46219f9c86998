package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The update of a transporter started.
 */
@EventObject(uuid = "6EB6F2DDEDA2DA6CDC051829B4817678", id = "transporter.update.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class TransporterUpdateStartedEvent extends AbstractEvent {

    public TransporterUpdateStartedEvent(TransporterHost transporterHost) {
        setL7Title("event.transporter.update.started.title", transporterHost.getName());
        setL7Description("event.transporter.update.started.text", transporterHost.getName(), transporterHost.getHost());
    }
}
