package com.company.product.api.services.userrole.role.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleListFilterRequest {

    private Long roleId;
    private String tid;
    private ApiConstants.TENANT_TYPE tenantType;
}
