package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * Reported when a recovery session could not be opened; it ends the recovery activity the
 * session was opened for, if any.
 */
@EventObject(
        uuid = "B2A9E74297207D259299DA0D463C842C",
        id = "rts.recovery.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class CommonRecoveryFailedEvent extends AbstractEvent {
    private final String sessionUuid;
    private final String operationUuid;
    private final String reason;
    private final String originalRecoveryActivityId;

    public CommonRecoveryFailedEvent(String sessionUuid, String operationUuid, String reason, String originalRecoveryActivityId) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.reason = reason;
        this.originalRecoveryActivityId = originalRecoveryActivityId;
        setL7Title("event.rts.recovery.failed.title");
        setL7Description("event.rts.recovery.failed.text", getReason(reason));
    }
}
