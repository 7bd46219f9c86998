package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The data of a role to save: name, description, tenant and permissions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveRoleRequest {
    private String name;
    private String description;
    private String tenantUuid;
    private String[] permissions;
    private boolean masterTenant;
}
