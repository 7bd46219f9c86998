package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a virtual mount session of a user session was opened.
 */
@EventObject(
        uuid = "C3ED7C0DB3AB79190B7CDBC23154400B",
        id = "rts.virtual.mount.session.opened",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class VirtualMountSessionOpenedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String sessionId;

    public VirtualMountSessionOpenedEvent(String userSessionId, String sessionId) {
        this.userSessionId = userSessionId;
        this.sessionId = sessionId;
        setL7Title("event.rts.virtual.mount.session.opened.title");
        setL7Description("event.rts.virtual.mount.session.opened.text", sessionId);
    }
}
