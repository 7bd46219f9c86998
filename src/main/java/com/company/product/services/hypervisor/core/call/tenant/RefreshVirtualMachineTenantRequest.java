package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pushes a refreshed master tenant VM into the inventory of a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshVirtualMachineTenantRequest {
    private String masterVidVm;
    private String tenantUuid;
    private CommonConstants.HvType hvType;
}
