/*
 * Event recording that a disk mount finished: it keeps the operation UUID for callers and builds a
 * localized title and a description from the target name, target type and elapsed time.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * Registered as a non-transient event under a fixed uuid and id, and only the INFO severity is
 * allowed for it.
 */
@EventObject(
        uuid = "86DE0CA8251445DABCE8506AD7981928",
        id = "rts.disk.mount.succeeded",
        isTransient = false,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO
)
public class DiskMountSucceededEvent extends AbstractEvent {

    private String operationUuid;

    public DiskMountSucceededEvent(String operationUuid, String targetName, String targetType, long timeSpentMs) {
        this.operationUuid = operationUuid;
        setL7Title("activity.recovery.disk.mount.succeeded.title");
        // The three description arguments are passed in this order, and the milliseconds are
        // turned into readable text by RenderingUtils first, so only the formatted text reaches
        // the description.
        setL7Description("activity.recovery.disk.mount.succeeded.text",
                targetName,
                targetType,
                RenderingUtils.prettyMilliseconds(timeSpentMs)
        );
    }

    public String getOperationUuid() {
        return operationUuid;
    }


}
