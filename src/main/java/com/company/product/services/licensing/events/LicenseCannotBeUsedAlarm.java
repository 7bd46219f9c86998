package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The installed licence cannot be used with this installation.
 */
@EventObject(uuid = "4442D5706F11CE216757F433C211F174", id = "license.cannot.be.used", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseCannotBeUsedAlarm extends AbstractEvent {

    public LicenseCannotBeUsedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.license.cannot.be.used.title");
        setL7Description("notification.license.cannot.be.used.text", brandingResolver.getProductSalesEmail());
    }
}
