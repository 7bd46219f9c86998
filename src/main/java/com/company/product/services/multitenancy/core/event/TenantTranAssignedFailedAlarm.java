package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * Transporters could not be assigned to a tenant.
 */
@EventObject(uuid = "6CE85745CEEEE095C0CB9311C6B1063E", id = "mt.transporter.assign.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantTranAssignedFailedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public TenantTranAssignedFailedAlarm(Tenant tenant, List<String> transporterNames) {
        lParam = tenant.getId();
        setL7Title("notification.mt.transporter.assign.failed.title", String.join(",", transporterNames), tenant.getName());
        setL7Description("notification.mt.transporter.assign.failed.text", String.join(",", transporterNames), tenant.getName());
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
