package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence has expired.
 */
@EventObject(uuid = "98326584B467C007670410D67D414FFB", id = "license.expired", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasExpiredAlarm extends AbstractEvent {

    public LicenseHasExpiredAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.license.expired.title");
        setL7Description("notification.license.expired.text", brandingResolver.getProductSalesEmail());
    }
}
