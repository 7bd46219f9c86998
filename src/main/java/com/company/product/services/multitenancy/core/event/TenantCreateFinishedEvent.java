package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A tenant was created.
 */
@EventObject(uuid = "9C7F735CE7A4F25DB79E2E0423F18058", id = "mt.created", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCreateFinishedEvent extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantCreateFinishedEvent(Tenant tenant) {
        lParam = tenant.getId();
        setL7Title("notification.mt.created.title", tenant.getName());
        setL7Description("notification.mt.created.text", tenant.getName());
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
