package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The tenant was disconnected from the MSP because the MSP credentials changed.
 */
@EventObject(uuid = "1ADAA18420BDCCFABEBAF420A4D7A2CC", id = "msp.change.credential.disconnect", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MSPChangeCredentialDisconnectEvent extends AbstractEvent {

    public MSPChangeCredentialDisconnectEvent(String mspHost) {
        setL7Title("notification.msp.change.credential.disconnect.title", mspHost);
        setL7Description("notification.msp.change.credential.disconnect.text", mspHost);
    }
}
