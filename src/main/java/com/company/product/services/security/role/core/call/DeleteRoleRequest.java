package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DeleteRoleRequest {
    private Long newRoleId;
    private Long oldRoleId;
}
