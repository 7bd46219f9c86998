package com.company.product.services.security.user.mining.dto;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A row of the user listing, filled by alias from the listing query.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserInfoDto {
    private String adGroupName;
    private ADGroup.STATE adGroupState;
    private Long id;
    private String name;
    private Long roleId;
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    private User.STATE state;
    private Long tenantId;
    private String tenantName;
    private String tenantUuid;
    private User.TYPE userType;
    private String username;
    private Boolean isAdministrator;

    public boolean isAdministrator() {
        return Boolean.TRUE.equals(isAdministrator);
    }
}
