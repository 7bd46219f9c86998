package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The number of days left in the grace period of an expired licence has changed.
 */
@EventObject(uuid = "8F84EA31E8350FBE6913C5E94F67D179", id = "license.grace.period.days.changed", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseExpiresAndGracePeriodDaysChangedEvent extends AbstractEvent {
    private final int days;

    public LicenseExpiresAndGracePeriodDaysChangedEvent(int days) {
        this.days = days;
        setL7Title("notification.license.grace.period.days.changed.title", days);
        setL7Description("notification.license.grace.period.days.changed.text", days);
    }

    public int getDays() {
        return days;
    }
}
