/*
 * Builds a notification from a path and a reason, with a fixed title and both values in the
 * description. It extends AbstractEvent directly and, unlike the repository events here, sets no
 * lParam and is not ParameterAware.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event for a path problem, described with its reason.
 */
@EventObject(
        uuid = "3F78B9A88D1342ADA2E4780C0FBEE9FF",
        id = "error460",
        isTransient = false,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
        supportsJobs = false
)
public class EventError460 extends AbstractEvent {
    public EventError460(String path, String reason) {
        // The title key gets no arguments.
        setL7Title("notification.error460.title");
        setL7Description("notification.error460.text", path, reason);
    }
}
