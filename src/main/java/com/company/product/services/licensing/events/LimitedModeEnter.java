package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * The product of the tenant has entered limited mode: the licence no longer allows jobs to run.
 */
@EventObject(uuid = "2E9F548D5D36FF7E1D09FCB0D028784D", id = "license.limited.mode", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitedModeEnter extends AbstractEvent {
    private final String tenantIdentifier;


    public LimitedModeEnter() {
        tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
        setL7Title("notification.license.limited.mode.title");
        setL7Description("notification.license.limited.mode.text");
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }
}
