package com.company.product.api.services.userrole.user.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserDto {

    public enum ACTION {
        ADD_LOCAL
    }

    private TwoFaInfoDto twoFaInfo;
    private String tenantUuid;
    private Long roleId;
    private String password;
    private boolean generatePassword;
    private String username;
    private String email;
    private Long id;
    private String name;
    private String description;
    private boolean roleChanged;
    private String roleName;
    private ApiConstants.ROLE_TYPE roleType;
    private Long tenantId;
    private boolean tenantDisabled;
    private String tenantName;
    private boolean remoteTenantUser;
    private boolean administrator;
    private ApiConstants.USER_TYPE userType;
    private ACTION action;
}
