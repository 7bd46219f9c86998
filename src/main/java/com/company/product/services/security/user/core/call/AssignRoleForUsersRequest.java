package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignRoleForUsersRequest {
    private Long[] ids;
}
