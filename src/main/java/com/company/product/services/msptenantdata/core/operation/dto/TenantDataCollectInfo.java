package com.company.product.services.msptenantdata.core.operation.dto;

import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantDataCollectInfo {
    private Long id;
    private String name;
    private String uuid;
    private boolean enabledDebugMode;
    private boolean remoteTenant;

    public TenantDataCollectInfo() {
    }

    public TenantDataCollectInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The collection info of the tenant. remoteTenant overrides whether the tenant is collected as
     * a remote one; null takes it from the tenant.
     */
    public static TenantDataCollectInfo create(Tenant tenant, Boolean remoteTenant, boolean enabledDebugMode) {
        return new TenantDataCollectInfo()
                .setId(tenant.getId())
                .setName(tenant.getName())
                .setUuid(tenant.getUuid())
                .setRemoteTenant(remoteTenant != null ? remoteTenant : tenant.isRemoteTenant())
                .setEnabledDebugMode(enabledDebugMode);
    }
}
