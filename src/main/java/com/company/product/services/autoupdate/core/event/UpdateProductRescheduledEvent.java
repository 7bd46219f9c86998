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
 * This event is sent when a user has moved to another time the product update
 */
@EventObject(
    uuid = "BDA03724D75E443F805FFF73E6325C09",
    id = "autoupdate.update.product.rescheduled",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
@Getter
public class UpdateProductRescheduledEvent extends AbstractEvent {

    /**
     * When the update is to start.
     */
    private final DateTime start;

    public UpdateProductRescheduledEvent(User user, DateTime start) {
        this.start = start;
        setL7Title("autoupdate.event.update.product.rescheduled.title");
        setL7Description("autoupdate.event.update.product.rescheduled.text", user != null ? user.getName() : "", RenderingUtils.prettyDate(start, LocaleUtils.getTimestampFormat9()));
    }
}
