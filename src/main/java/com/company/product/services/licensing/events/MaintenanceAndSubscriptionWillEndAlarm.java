package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * Maintenance and subscription of the licence end at the given date.
 */
@EventObject(uuid = "EB5FF06016D4093D63B6C027558C05A2", id = "license.maintenance.subscription.will.end", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionWillEndAlarm extends AbstractEvent {

    public MaintenanceAndSubscriptionWillEndAlarm(BrandingResolver brandingResolver, DateTime expireDate) {
        setL7Title("notification.license.maintenance.subscription.will.end.title");
        setL7Description("notification.license.maintenance.subscription.will.end.text", expireDate, brandingResolver.getProductSalesEmail());
    }
}
