package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;

/**
 * The master tenant was enabled.
 */
@EventObject(uuid = "32939C0B880E1163B4435A64A1E5DBAD", id = "mt.master.enabled", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MasterTenantEnabledEvent extends AbstractEvent {

    public MasterTenantEnabledEvent(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        setL7Title("notification.mt.master.enabled.title");
        setL7Description("notification.mt.master.enabled.text", String.valueOf(reason));
    }
}
