package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

/**
 * A transporter was updated; secondsSpent is shown in exact form.
 */
@EventObject(uuid = "7670D56F45E74BF7ED2199D24678AED4", id = "transporter.updated",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class TransporterUpdatedEvent extends AbstractEvent {

    public TransporterUpdatedEvent(TransporterHost transporterHost, int secondsSpent) {
        setL7Title("event.transporter.updated.title", transporterHost.getName());
        setL7Description("event.transporter.updated.text", transporterHost.getName(), transporterHost.getHost(), RenderingUtils.prettySecondsExact(secondsSpent));
    }
}
