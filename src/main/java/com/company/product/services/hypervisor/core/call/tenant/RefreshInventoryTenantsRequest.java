package com.company.product.services.hypervisor.core.call.tenant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes the inventory assigned to a tenant from one master discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshInventoryTenantsRequest {
    private String tenantUuid;
    private String discoverItemVid;
    private boolean async;
}
