package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a recovery agent session of a user session was opened.
 */
@EventObject(
        uuid = "9193AA896D3A6E35E35626787DF95983",
        id = "rts.agent.session.opened",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class AgentSessionOpenedEvent extends AbstractEvent {
    private final String userSessionId;
    private final String agentSessionId;

    public AgentSessionOpenedEvent(String userSessionId, String agentSessionId) {
        this.userSessionId = userSessionId;
        this.agentSessionId = agentSessionId;
        setL7Title("event.rts.agent.session.opened.title");
        setL7Description("event.rts.agent.session.opened.text", agentSessionId);
    }
}
