package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.util.TenantInfo;

/**
 * What the UI is told about the tenant it runs in and the multitenancy mode.
 */
public class MtInfo {
    private final boolean multitenancyMode;
    private final boolean masterTenant;
    private final boolean remoteTenant;
    private final String tenantUuid;
    private final String tenantName;

    public MtInfo(TenantInfo tenant, boolean multitenancyMode) {
        this.multitenancyMode = multitenancyMode;
        this.masterTenant = tenant.isMasterTenant();
        this.remoteTenant = tenant.isRemoteTenant();
        this.tenantUuid = tenant.getIdentifier();
        this.tenantName = tenant.getName();
    }
}
