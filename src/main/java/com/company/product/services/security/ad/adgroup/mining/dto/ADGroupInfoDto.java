package com.company.product.services.security.ad.adgroup.mining.dto;

import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADGroupInfoDto {
    private ADDomain.STATE adDomainState;
    private Long id;
    private Boolean isRoleDisabledByUnsupportedLicense;
    private String name;
    private Long numberUsers;
    private Long roleId;
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    private ADGroup.STATE state;
    private Long tenantId;
    private String tenantName;
    private String tenantUuid;
}
