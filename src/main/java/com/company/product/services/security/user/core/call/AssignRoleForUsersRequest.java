package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Gives the users the role.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignRoleForUsersRequest {
    private Long[] ids;
    private Long roleId;
}
