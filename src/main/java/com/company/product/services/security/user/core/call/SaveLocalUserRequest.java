package com.company.product.services.security.user.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The data of a local user to save: name, password, email, description, role and tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveLocalUserRequest {
    private String name;
    private String password;
    private String email;
    private String description;
    private Long roleId;
    private String tenantUuid;
}
