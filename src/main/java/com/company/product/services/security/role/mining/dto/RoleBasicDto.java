package com.company.product.services.security.role.mining.dto;

import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleBasicDto {
    private Boolean activeDirectConnect;
    private Boolean administrator;
    private Boolean disabledByUnsupportedLicense;
    private Long id;
    private String name;
    private Long numberUsers;
    private Long tenantId;
    private String tenantName;
    private Role.TENANT_TYPE tenantType;
    private String tenantUuid;
    private Role.TYPE type;
}
