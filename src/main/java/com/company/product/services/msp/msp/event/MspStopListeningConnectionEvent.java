package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP stopped listening for remote tenant connections on the port after the given milliseconds.
 */
@EventObject(uuid = "6433030B54F6A3143449324C7EC3D8DE", id = "msp.stop.listening", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspStopListeningConnectionEvent extends AbstractEvent {

    public MspStopListeningConnectionEvent(int port, long duration) {
        setL7Title("notification.msp.stop.listening.title", port);
        setL7Description("notification.msp.stop.listening.text", port, duration);
    }
}
