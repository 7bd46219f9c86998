package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was added.
 */
@EventObject(uuid = "A75BF5D52757266AC5AC9A9B80492D7F", id = "transporter.added",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class TransporterAddedEvent extends AbstractEvent {

    public TransporterAddedEvent(TransporterHost transporterHost) {
        setL7Title("event.transporter.added.title", transporterHost.getName());
        setL7Description("event.transporter.added.text", transporterHost.getName(), transporterHost.getHost());
    }
}
