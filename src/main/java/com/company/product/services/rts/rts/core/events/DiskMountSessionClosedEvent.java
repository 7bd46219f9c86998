package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a disk mount session of a user session was closed.
 */
@EventObject(
        uuid = "F90930D1437D35B36BFC1577B68C21C9",
        id = "rts.disk.mount.session.closed",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class DiskMountSessionClosedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String sessionId;

    public DiskMountSessionClosedEvent(String userSessionId, String sessionId) {
        this.userSessionId = userSessionId;
        this.sessionId = sessionId;
        setL7Title("event.rts.disk.mount.session.closed.title");
        setL7Description("event.rts.disk.mount.session.closed.text", sessionId);
    }
}
