package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Updates a role; permissionsChanged tells that its permissions differ from before.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateRoleRequest extends SaveRoleRequest {
    private Long id;
    private boolean permissionsChanged;
}
