package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;

/**
 * Removes a tenant, destroying its data or not.
 */
@Getter
public class RemoveTenantRequest extends AsyncSupportedRequest {
    private final Tenant tenant;
    private final boolean destroy;
    private final boolean remoteTenant;

    public RemoveTenantRequest(Tenant tenant, boolean destroy, boolean remoteTenant) {
        this.tenant = tenant;
        this.destroy = destroy;
        this.remoteTenant = remoteTenant;
    }
}
