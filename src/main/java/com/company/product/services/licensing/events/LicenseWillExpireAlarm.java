package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The licence expires at the given date.
 */
@EventObject(uuid = "398A88C58762F646F4F530E685E2A84C", id = "license.will.expire", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseWillExpireAlarm extends AbstractEvent {

    public LicenseWillExpireAlarm(BrandingResolver brandingResolver, DateTime expireDate) {
        setL7Title("notification.license.will.expire.title");
        setL7Description("notification.license.will.expire.text", expireDate, brandingResolver.getProductSalesEmail());
    }
}
