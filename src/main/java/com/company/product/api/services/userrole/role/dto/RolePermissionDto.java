package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RolePermissionDto {

    private Long id;
    private String name;
    private String[] permissions;
    private ApiConstants.ROLE_TYPE roleType;
    private ApiConstants.TENANT_TYPE tenantType;
}
