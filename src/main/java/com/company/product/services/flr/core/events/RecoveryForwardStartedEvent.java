package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Getter;

/**
 * Reported when an forward of recoverable items has started.
 */
@EventObject(
        uuid = "3A9BF85BBB84C3A76117BC6DC6FCA491",
        id = "flr.recovery.forward.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class RecoveryForwardStartedEvent extends AbstractEvent {
    private final String sessionUuid;
    private final String operationUuid;
    private final SessionRequestDto sessionRequest;
    private final ForwardRequestDto forwardRequest;
    private final AbstractRequest.INITIATOR initiator;

    public RecoveryForwardStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ForwardRequestDto forwardRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.forwardRequest = forwardRequest;
        this.initiator = initiator;
        setL7Title("event.flr.recovery.forward.started.title", recoveryTypeName);
        setL7Description("event.flr.recovery.forward.started.text", recoveryTypeName, backupObjectName);
    }
}
