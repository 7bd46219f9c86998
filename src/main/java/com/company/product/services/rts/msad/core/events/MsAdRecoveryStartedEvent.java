package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;

import lombok.Getter;

/**
 * Reported when a Microsoft Active Directory item recovery has started; the operation uuid ties it to its completed event.
 */
@EventObject(
        uuid = "5CA6495607940FDE275E68A6F2B2BDAF",
        id = "rts.msad.recovery.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class MsAdRecoveryStartedEvent extends AbstractEvent {
    private final String agentSessionUuid;
    private final String sessionUuid;
    private final String operationUuid;
    private final SessionRequestDto sessionRequest;
    private final AgentSessionRequestDto agentSessionRequest;
    private final MsAdRecoveryRequestDto recoveryRequest;

    public MsAdRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequest, MsAdRecoveryRequestDto recoveryRequest, String targetName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequest = agentSessionRequest;
        this.recoveryRequest = recoveryRequest;
        setL7Title("activity.recovery.msad.started.title");
        setL7Description("activity.recovery.msad.started.text", targetName);
    }
}
