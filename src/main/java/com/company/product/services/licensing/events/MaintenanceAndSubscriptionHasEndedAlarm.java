package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Maintenance and subscription of the licence have ended.
 */
@EventObject(uuid = "5B35F5C156803F0819DB655A61E45779", id = "license.maintenance.subscription.ended", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionHasEndedAlarm extends AbstractEvent {

    public MaintenanceAndSubscriptionHasEndedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.license.maintenance.subscription.ended.title");
        setL7Description("notification.license.maintenance.subscription.ended.text", brandingResolver.getProductSalesEmail());
    }
}
