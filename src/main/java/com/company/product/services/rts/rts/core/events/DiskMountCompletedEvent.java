package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import lombok.Getter;

/**
 * Reported when a disk mount recovery has ended; the status tells how.
 */
@EventObject(
        uuid = "DDB1A7BA3871FEBAF3016EF632EB0F40",
        id = "rts.disk.mount.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class DiskMountCompletedEvent extends AbstractEvent {
    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS operationStatus;
    private final String reason;

    public DiskMountCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String reason, String targetName) {
        this.operationUuid = operationUuid;
        this.operationStatus = operationStatus;
        this.reason = reason;
        setL7Title("activity.recovery.disk.mount.completed.title");
        setL7Description(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? "activity.recovery.disk.mount.completed.failed.text" : "activity.recovery.disk.mount.completed.text",
                targetName, getReason(reason));
    }
}
