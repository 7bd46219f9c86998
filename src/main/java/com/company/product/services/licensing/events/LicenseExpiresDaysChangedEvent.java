package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The number of days until the licence expires has changed.
 */
@EventObject(uuid = "BD468A5B52D3A5928407798683B04209", id = "license.expires.days.changed", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseExpiresDaysChangedEvent extends AbstractEvent {
    private final int days;

    public LicenseExpiresDaysChangedEvent(int days) {
        this.days = days;
        setL7Title("notification.license.expires.days.changed.title", days);
        setL7Description("notification.license.expires.days.changed.text", days);
    }

    public int getDays() {
        return days;
    }
}
