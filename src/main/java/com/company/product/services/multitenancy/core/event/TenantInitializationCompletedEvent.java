package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * All tenants have been initialized after the product started.
 */
@EventObject(uuid = "5694487BB2ADD257A7A415CC80267837", id = "mt.initialization.completed", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantInitializationCompletedEvent extends AbstractEvent {

    public TenantInitializationCompletedEvent() {
        setL7Title("notification.mt.initialization.completed.title");
        setL7Description("notification.mt.initialization.completed.text");
    }
}
