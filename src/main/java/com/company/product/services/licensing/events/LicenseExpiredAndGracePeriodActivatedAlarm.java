package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * The licence has expired and the grace period, ending at the given date, has begun.
 */
@EventObject(uuid = "9128C48CE9679DD24E8675A937685EAE", id = "license.expired.grace.period", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseExpiredAndGracePeriodActivatedAlarm extends AbstractEvent {

    public LicenseExpiredAndGracePeriodActivatedAlarm(BrandingResolver brandingResolver, DateTime gracePeriodExpireDate) {
        setL7Title("notification.license.expired.grace.period.title");
        setL7Description("notification.license.expired.grace.period.text", gracePeriodExpireDate, brandingResolver.getProductSalesEmail());
    }
}
