package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A remote tenant runs a product version the MSP cannot work with.
 */
@EventObject(uuid = "7872D9F9BC24D23C74AB5A0CDB2B0720", id = "msp.remote.tenant.incompatible", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RemoteTenantIncompatibleVersionEvent extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();


    public RemoteTenantIncompatibleVersionEvent(Long tenantId, String tenantName) {
        lParam = tenantId;
        setL7Title("notification.msp.remote.tenant.incompatible.title", tenantName);
        setL7Description("notification.msp.remote.tenant.incompatible.text", tenantName);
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
