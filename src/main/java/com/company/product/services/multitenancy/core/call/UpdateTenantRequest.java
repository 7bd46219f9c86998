package com.company.product.services.multitenancy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Updates an existing tenant; the session uuid ties the edit to the wizard session that holds
 * the tenant's lock.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateTenantRequest extends CreateTenantRequest {
    private Long id;
    private String sessionUuid;
}
