package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import lombok.Getter;

/**
 * Reported when an export of recoverable items has started.
 */
@EventObject(
        uuid = "990F971FD4B5964188A467BE94C72F90",
        id = "flr.recovery.export.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
@Getter
public class RecoveryExportStartedEvent extends AbstractEvent {
    private final String sessionUuid;
    private final String operationUuid;
    private final SessionRequestDto sessionRequest;
    private final ExportRequestDto exportRequest;
    private final AbstractRequest.INITIATOR initiator;

    public RecoveryExportStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ExportRequestDto exportRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("event.flr.recovery.export.started.title", recoveryTypeName);
        setL7Description("event.flr.recovery.export.started.text", recoveryTypeName, backupObjectName);
    }
}
