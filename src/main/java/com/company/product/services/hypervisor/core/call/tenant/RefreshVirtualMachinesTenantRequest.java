package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pushes refreshed master tenant VMs into the inventory of a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshVirtualMachinesTenantRequest {
    private List<String> masterVidVms;
    private String tenantUuid;
    private CommonConstants.HvType hvType;
}
