package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * This event is sent when a user has scheduled the product update
 */
@EventObject(
    uuid = "8CC0A8629C264D1ABACC610FD7290EC8",
    id = "autoupdate.update.product.scheduled",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
@Getter
public class UpdateProductScheduledEvent extends AbstractEvent {

    /**
     * When the update is to start.
     */
    private final DateTime start;

    public UpdateProductScheduledEvent(User user, DateTime start) {
        this.start = start;
        setL7Title("autoupdate.event.update.product.scheduled.title");
        setL7Description("autoupdate.event.update.product.scheduled.text", user != null ? user.getName() : "", RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9()));
    }
}
