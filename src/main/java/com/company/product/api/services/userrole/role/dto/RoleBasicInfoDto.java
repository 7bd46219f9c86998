package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleBasicInfoDto {

    private Long id;
    private String tenantUuid;
    private ApiConstants.TENANT_TYPE tenantType;
    private Boolean administrator;
    private Boolean disabled;
    private String name;
    private ApiConstants.ROLE_TYPE type;
    private boolean activeDirectConnect;
    private int numberUsers;
    private String tenantName;
    private Long tenantId;
}
