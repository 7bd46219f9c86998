package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * Alarm raised when the product update fails
 */
@EventObject(
    uuid = "CC48EC93FBDD438FBB5AD17B1AE91E76",
    id = "autoupdate.update.product.failed",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
@Getter
public class UpdateProductFailedEvent extends AbstractEvent {

    private final String failureReason;

    public UpdateProductFailedEvent(String failureReason, int secondsSpent) {
        this.failureReason = failureReason;
        setL7Title("autoupdate.alarm.update.product.failed.title");
        setL7Description("autoupdate.alarm.update.product.failed.text", failureReason, RenderingUtils.prettySeconds(secondsSpent));
    }
}
