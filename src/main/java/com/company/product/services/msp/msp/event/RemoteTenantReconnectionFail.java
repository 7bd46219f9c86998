package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A remote tenant could not reconnect to the MSP.
 */
@EventObject(uuid = "A7AAF2F35D575FC5F9C8AFAA8EB3B219", id = "msp.remote.tenant.reconnection.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RemoteTenantReconnectionFail extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public RemoteTenantReconnectionFail(Long tenantId, String tenantName) {
        lParam = tenantId;
        setL7Title("notification.msp.remote.tenant.reconnection.failed.title", tenantName);
        setL7Description("notification.msp.remote.tenant.reconnection.failed.text", tenantName);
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
