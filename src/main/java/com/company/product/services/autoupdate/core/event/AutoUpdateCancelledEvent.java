package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * This event is sent when a user cancels the running update
 */
@EventObject(
    uuid = "2D8DEC8B773040C6BBB7D335B9978F30",
    id = "autoupdate.cancelled",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class AutoUpdateCancelledEvent extends AbstractEvent {

    /**
     * @param user the user who cancelled, null when none is logged in
     */
    public AutoUpdateCancelledEvent(User user) {
        setL7Title("autoupdate.event.cancelled.title");
        setL7Description("autoupdate.event.cancelled.text", user != null ? user.getName() : "");
    }
}
