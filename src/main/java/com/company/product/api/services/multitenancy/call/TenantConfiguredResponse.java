package com.company.product.api.services.multitenancy.call;

import lombok.Getter;

@Getter
public class TenantConfiguredResponse {

    private final boolean configured;
    private final boolean remoteTenant;

    public TenantConfiguredResponse(final boolean configured, final boolean remoteTenant) {
        this.configured = configured;
        this.remoteTenant = remoteTenant;
    }
}
