package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleDetailDto {

    private String tenantUuid;
    private String tenantName;
    private long numberUsers;
    private long numberADGroups;
    private boolean hasReferenceFromMultiTenants;
    private Long id;
    private String name;
    private ApiConstants.TENANT_TYPE tenantType;
    private String description;
    private boolean administrator;
    private String[] permissions;
}
