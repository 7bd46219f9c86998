package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

import lombok.Getter;

/**
 * The lifecycle event of a tenant removal. destroy tells whether the tenant's data is destroyed
 * together with it.
 */
@Getter
public class TenantRemoveLifecycleRequest extends TenantLifecycleRequest {
    private final boolean destroy;

    public TenantRemoveLifecycleRequest(String tid,
                                        String name,
                                        STATE_CHANGE_REASON reason,
                                        LicenseAllocationInfo licenseAllocationInfo,
                                        boolean destroy) {
        super(tid, name, reason, licenseAllocationInfo);
        this.destroy = destroy;
    }
}
