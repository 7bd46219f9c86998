package com.company.product.services.branding.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Fired when the branding settings change, so that an MSP pushes its branding to its remote tenants.
 */
@EventObject(uuid = "17579FF37F78408295F8186BAA87FF7E",
        id = "brandingChanged",
        isTransient = true,
        isSilent = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class BrandingChangedEvent extends AbstractEvent {

    public BrandingChangedEvent() {
        setL7Title("branding.event.changed.text");
        setL7Description("branding.event.changed.text");
    }
}
