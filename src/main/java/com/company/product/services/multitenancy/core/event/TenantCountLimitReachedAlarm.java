package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A tenant cannot be created: the licence allows no more tenants.
 */
@EventObject(uuid = "7506A322BFE787D71AB2AFA4EDFB7242", id = "mt.count.limit", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCountLimitReachedAlarm extends AbstractEvent {

    public TenantCountLimitReachedAlarm(String name, Integer count) {
        setL7Title("notification.mt.count.limit.title", name);
        setL7Description("notification.mt.count.limit.text", name, count);
    }
}
