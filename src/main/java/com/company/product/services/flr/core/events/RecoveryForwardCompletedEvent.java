package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import lombok.Getter;

/**
 * Reported when an forward of recoverable items has ended; the status tells how.
 */
@EventObject(
        uuid = "39119AD38D4DF3E5E6CE065E3BFA42B9",
        id = "flr.recovery.forward.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RecoveryForwardCompletedEvent extends AbstractEvent {
    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS operationStatus;
    private final String reason;

    public RecoveryForwardCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String reason, String recoveryTypeName, String backupObjectName) {
        this.operationUuid = operationUuid;
        this.operationStatus = operationStatus;
        this.reason = reason;
        setL7Title("event.flr.recovery.forward.completed.title", recoveryTypeName);
        setL7Description(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? "event.flr.recovery.forward.failed.text" : "event.flr.recovery.forward.completed.text", recoveryTypeName, backupObjectName, getReason(reason));
    }
}
