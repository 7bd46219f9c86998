/*
 * Event marking the start of an Office 365 recovery. It carries the session and operation UUIDs,
 * the session request, the agent session request and the Office 365 recovery request, so a
 * listener can tie the event back to the session that raised it. The title is a fixed key, and the
 * description is filled with the backup object name. Every field has a getter and a setter, so
 * values can be replaced after construction.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * Non-transient, and unlike the disk-mount event it accepts INFO, WARNING and ERROR severities.
 */
@EventObject(
        uuid = "10857E27BE1B4E55A9F020F20DE62D0F",
        id = "rts.office365.recovery.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class Office365RecoveryStartedEvent extends AbstractEvent {
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    // Held next to sessionRequest as a second, separately typed request object; both are kept as
    // the references passed in.
    private AgentSessionRequestDto agentSessionRequestDto;
    private Office365RecoveryRequest office365RecoveryRequest;

    // backupObjectName is only used to fill the description; no field keeps it, and no getter
    // returns it later.
    public Office365RecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, Office365RecoveryRequest office365RecoveryRequest, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.office365RecoveryRequest = office365RecoveryRequest;
        setL7Title("activity.recovery.office365.started.title");
        setL7Description("activity.recovery.office365.started.text",
                backupObjectName
        );
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public void setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public void setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
    }

    public Office365RecoveryRequest getOffice365RecoveryRequest() {
        return office365RecoveryRequest;
    }

    public void setOffice365RecoveryRequest(Office365RecoveryRequest office365RecoveryRequest) {
        this.office365RecoveryRequest = office365RecoveryRequest;
    }


}
