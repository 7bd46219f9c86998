package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The tenant was disconnected from the MSP because the MSP certificate changed.
 */
@EventObject(uuid = "D8FCC36698BC43F5BE9D79AD513E9035", id = "msp.change.certificate.disconnect", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MSPChangeCertificateDisconnectEvent extends AbstractEvent {

    public MSPChangeCertificateDisconnectEvent(String mspHost) {
        setL7Title("notification.msp.change.certificate.disconnect.title", mspHost);
        setL7Description("notification.msp.change.certificate.disconnect.text", mspHost);
    }
}
