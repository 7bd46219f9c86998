package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A tenant could not be created or updated.
 */
@EventObject(uuid = "F40B577FD1EAFE7A6FB4679717E5D59F", id = "mt.create.update.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCreateUpdateFailedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantCreateUpdateFailedAlarm(Tenant tenant, String name, String reason, boolean isNew) {
        lParam = tenant != null ? tenant.getId() : null;
        setL7Title(isNew ? "notification.mt.create.failed.title" : "notification.mt.update.failed.title", name);
        setL7Description(isNew ? "notification.mt.create.failed.text" : "notification.mt.update.failed.text", name, reason);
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
