package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A tenant cannot be created: there is not enough free space.
 */
@EventObject(uuid = "780D80EE9DA6E4C451F2A8AC8523CDB3", id = "mt.create.low.space", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCreateLowSpaceAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantCreateLowSpaceAlarm(Tenant tenant, Long requiredSpace) {
        lParam = tenant.getId();
        setL7Title("notification.mt.create.low.space.title", tenant.getName());
        setL7Description("notification.mt.create.low.space.text", tenant.getName(), requiredSpace);
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
