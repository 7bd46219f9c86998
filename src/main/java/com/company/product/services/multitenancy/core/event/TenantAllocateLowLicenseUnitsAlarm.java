package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * Fewer licence units are left than the tenant was to be given.
 */
@EventObject(uuid = "A65AFFB0024193B88B2B8668CEC7D346", id = "mt.allocate.low.units", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocateLowLicenseUnitsAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantAllocateLowLicenseUnitsAlarm(Tenant tenant, boolean isNew) {
        lParam = tenant.getId();
        setL7Title("notification.mt.allocate.low.units.title", tenant.getName());
        setL7Description("notification.mt.allocate.low.units.text", tenant.getName());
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
