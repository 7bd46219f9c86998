package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Maintenance of the licence has ended.
 */
@EventObject(uuid = "0BAB521819359CA2180D2A58E9F37306", id = "license.maintenance.ended", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceHasEndedAlarm extends AbstractEvent {

    public MaintenanceHasEndedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.license.maintenance.ended.title");
        setL7Description("notification.license.maintenance.ended.text", brandingResolver.getProductSalesEmail());
    }
}
