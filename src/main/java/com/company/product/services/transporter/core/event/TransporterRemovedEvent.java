package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter was removed.
 */
@EventObject(uuid = "0504446C3BBFB84F8F30F4C77EC55FB0", id = "transporter.removed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class TransporterRemovedEvent extends AbstractEvent {

    public TransporterRemovedEvent(TransporterHost transporterHost) {
        setL7Title("event.transporter.removed.title", transporterHost.getName());
        setL7Description("event.transporter.removed.text", transporterHost.getName(), transporterHost.getHost());
    }
}
