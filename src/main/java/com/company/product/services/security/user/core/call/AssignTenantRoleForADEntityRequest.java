package com.company.product.services.security.user.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Gives the AD groups the role in the tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignTenantRoleForADEntityRequest {
    private String tenantUuid;
    private Long roleId;
    private List<Long> adGroupIds;
}
