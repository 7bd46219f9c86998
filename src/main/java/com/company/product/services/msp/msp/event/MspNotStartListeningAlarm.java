package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP could not start listening for remote tenant connections on the port.
 */
@EventObject(uuid = "FC360A40DABEF730134BCC93E7FDA2E3", id = "msp.not.listening", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspNotStartListeningAlarm extends AbstractEvent {

    public MspNotStartListeningAlarm(int port) {
        setL7Title("notification.msp.not.listening.title", port);
        setL7Description("notification.msp.not.listening.text", port);
    }
}
