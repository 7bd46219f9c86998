package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;

/**
 * The master tenant was disabled.
 */
@EventObject(uuid = "071E55E23D999E8137972046FF88D496", id = "mt.master.disabled", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MasterTenantDisabledEvent extends AbstractEvent {

    public MasterTenantDisabledEvent(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        setL7Title("notification.mt.master.disabled.title");
        setL7Description("notification.mt.master.disabled.text", String.valueOf(reason));
    }
}
