package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * Maintenance of the licence ends at the given date.
 */
@EventObject(uuid = "421B40A5C25D8ACBF659BD6319D31C8D", id = "license.maintenance.will.end", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceWillEndAlarm extends AbstractEvent {

    public MaintenanceWillEndAlarm(BrandingResolver brandingResolver, DateTime expireDate) {
        setL7Title("notification.license.maintenance.will.end.title");
        setL7Description("notification.license.maintenance.will.end.text", expireDate, brandingResolver.getProductSalesEmail());
    }
}
