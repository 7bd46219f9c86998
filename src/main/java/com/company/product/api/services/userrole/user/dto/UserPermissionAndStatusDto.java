package com.company.product.api.services.userrole.user.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserPermissionAndStatusDto {

    private Boolean deActive;
    private boolean permissionChange;
}
