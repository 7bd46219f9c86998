package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a recovery session was opened for a user session.
 */
@EventObject(
        uuid = "FA1044C5227AD832A455A6900E6A1E3B",
        id = "flr.session.opened",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class FlrSessionOpenedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String flrSessionId;

    public FlrSessionOpenedEvent(String userSessionId, String flrSessionId) {
        this.userSessionId = userSessionId;
        this.flrSessionId = flrSessionId;
        setL7Title("event.flr.session.opened.title");
        setL7Description("event.flr.session.opened.text", flrSessionId);
    }
}
