package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a recovery agent session of a user session was closed.
 */
@EventObject(
        uuid = "AA74A694983D73FCB35C09F774ECF45E",
        id = "rts.agent.session.closed",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class AgentSessionClosedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String agentSessionId;

    public AgentSessionClosedEvent(String userSessionId, String agentSessionId) {
        this.userSessionId = userSessionId;
        this.agentSessionId = agentSessionId;
        setL7Title("event.rts.agent.session.closed.title");
        setL7Description("event.rts.agent.session.closed.text", agentSessionId);
    }
}
