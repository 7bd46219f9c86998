package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a recovery session of a user session was closed.
 */
@EventObject(
        uuid = "3D59473F667230D27C8702A136B5764E",
        id = "flr.session.closed",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class FlrSessionClosedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String flrSessionId;

    public FlrSessionClosedEvent(String userSessionId, String flrSessionId) {
        this.userSessionId = userSessionId;
        this.flrSessionId = flrSessionId;
        setL7Title("event.flr.session.closed.title");
        setL7Description("event.flr.session.closed.text", flrSessionId);
    }
}
