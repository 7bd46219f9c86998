package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import lombok.Getter;

/**
 * Reported when a Microsoft Active Directory item recovery has ended; the status tells how.
 */
@EventObject(
        uuid = "C9BA009BB2742D80408D8C6B40313504",
        id = "rts.msad.recovery.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class MsAdRecoveryCompleteEvent extends AbstractEvent {
    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS operationStatus;
    private final String reason;

    public MsAdRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String reason, String targetName) {
        this.operationUuid = operationUuid;
        this.operationStatus = operationStatus;
        this.reason = reason;
        setL7Title("activity.recovery.msad.completed.title");
        setL7Description(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? "activity.recovery.msad.completed.failed.text" : "activity.recovery.msad.completed.text",
                targetName, getReason(reason));
    }
}
