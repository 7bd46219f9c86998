package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

import lombok.Getter;

/**
 * Reported when a disk mount recovery has started; the operation uuid ties it to its completed event.
 */
@EventObject(
        uuid = "3EC6082E28930228330EB9DEBF76054B",
        id = "rts.disk.mount.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class DiskMountStartedEvent extends AbstractEvent {
    private final String agentSessionUuid;
    private final String sessionUuid;
    private final String operationUuid;
    private final SessionRequestDto sessionRequest;
    private final AgentSessionRequestDto agentSessionRequest;
    private final DiskMountRequestDto recoveryRequest;

    public DiskMountStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequest, DiskMountRequestDto recoveryRequest, String targetName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequest = agentSessionRequest;
        this.recoveryRequest = recoveryRequest;
        setL7Title("activity.recovery.disk.mount.started.title");
        setL7Description("activity.recovery.disk.mount.started.text", targetName);
    }
}
