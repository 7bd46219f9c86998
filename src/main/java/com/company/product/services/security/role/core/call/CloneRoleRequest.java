package com.company.product.services.security.role.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CloneRoleRequest {
    private Long id;
    private String roleName;
}
