package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

/**
 * A transporter was deployed; secondsSpent is shown in exact form.
 */
@EventObject(uuid = "5192D6051C7BF9FF4BFC9D6DDA66BEE2", id = "transporter.deployed",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class TransporterDeployedEvent extends AbstractEvent {

    public TransporterDeployedEvent(TransporterHost transporterHost, int secondsSpent) {
        setL7Title("event.transporter.deployed.title", transporterHost.getName());
        setL7Description("event.transporter.deployed.text", transporterHost.getName(), transporterHost.getHost(), RenderingUtils.prettySecondsExact(secondsSpent));
    }
}
