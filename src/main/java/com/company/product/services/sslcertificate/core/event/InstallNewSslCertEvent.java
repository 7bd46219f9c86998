package com.company.product.services.sslcertificate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "6A4636710AD5C92E0D010A68AB6B75BF",
        id = "sslcertificate.install.new",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class InstallNewSslCertEvent extends AbstractEvent {

    /**
     * A new certificate was installed for the tenant.
     */
    public InstallNewSslCertEvent(String tenantIdentifier) {
        setL7Title("event.sslcertificate.install.new.title");
        setL7Description("event.sslcertificate.install.new.text", tenantIdentifier);
    }
}
