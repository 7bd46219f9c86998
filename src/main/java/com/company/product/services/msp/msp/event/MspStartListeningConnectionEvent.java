package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * The MSP started listening for remote tenant connections on the port.
 */
@EventObject(uuid = "E1766101F3A206CDD5C48F3B8AC0E96D", id = "msp.start.listening", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MspStartListeningConnectionEvent extends AbstractEvent {
    private final String tenantIdentifier;


    public MspStartListeningConnectionEvent(int port) {
        tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
        setL7Title("notification.msp.start.listening.title", port);
        setL7Description("notification.msp.start.listening.text", port);
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }
}
