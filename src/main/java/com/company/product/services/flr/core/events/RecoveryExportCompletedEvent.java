package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import lombok.Getter;

/**
 * Reported when an export of recoverable items has ended; the status tells how.
 */
@EventObject(
        uuid = "09E5B13B80639C4B5DFBEAC13E4ADB27",
        id = "flr.recovery.export.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RecoveryExportCompletedEvent extends AbstractEvent {
    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS operationStatus;
    private final String reason;

    public RecoveryExportCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String reason, String recoveryTypeName, String backupObjectName) {
        this.operationUuid = operationUuid;
        this.operationStatus = operationStatus;
        this.reason = reason;
        setL7Title("event.flr.recovery.export.completed.title", recoveryTypeName);
        setL7Description(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? "event.flr.recovery.export.failed.text" : "event.flr.recovery.export.completed.text", recoveryTypeName, backupObjectName, getReason(reason));
    }
}
