package com.company.product.services.hypervisor.core.call.tenant;

public class RefreshInventoryTenantsRequest {
}
