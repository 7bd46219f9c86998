package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A remote tenant disconnected from the MSP.
 */
@EventObject(uuid = "240B4F03E196DE2CBDB38B9FB07D62E6", id = "msp.remote.tenant.disconnected", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RemoteTenantDisconnectedEvent extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public RemoteTenantDisconnectedEvent(Long tenantId, String tenantName) {
        lParam = tenantId;
        setL7Title("notification.msp.remote.tenant.disconnected.title", tenantName);
        setL7Description("notification.msp.remote.tenant.disconnected.text", tenantName);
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
