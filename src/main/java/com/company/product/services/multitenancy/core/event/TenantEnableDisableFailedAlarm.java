package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A tenant could not be enabled or disabled.
 */
@EventObject(uuid = "73A5F3E3B9783907847FEB5B8F448C3D", id = "mt.enable.disable.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantEnableDisableFailedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantEnableDisableFailedAlarm(Tenant tenant, String reason, boolean enable) {
        lParam = tenant.getId();
        setL7Title(enable ? "notification.mt.enable.failed.title" : "notification.mt.disable.failed.title", tenant.getName());
        setL7Description(enable ? "notification.mt.enable.failed.text" : "notification.mt.disable.failed.text", tenant.getName(), reason);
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
