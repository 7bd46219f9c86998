package com.company.product.services.licensing.events;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A new licence was installed in the tenant.
 */
@EventObject(uuid = "98FA960D0D2255F639699052E62307BF", id = "license.installed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NewLicenseInstalledEvent extends AbstractEvent {
    private final String tenantIdentifier;

    public NewLicenseInstalledEvent(String tid, ProductLicense productLicense) {
        this.tenantIdentifier = tid;
        setL7Title("notification.license.installed.title");
        setL7Description("notification.license.installed.text", productLicense != null ? productLicense.getOwnerName() : "");
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }
}
