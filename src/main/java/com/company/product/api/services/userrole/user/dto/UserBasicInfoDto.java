package com.company.product.api.services.userrole.user.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UserBasicInfoDto {

    private boolean roleDisabledByUnsupportedLicense;
    private String tenantUuid;
    private boolean groupDisabled;
    private String activeDcAppPassword;
    private TwoFaInfoDto twoFaInfo;
    private Long roleId;
    private String roleName;
    private ApiConstants.ROLE_TYPE roleType;
    private boolean roleActiveDirectConnect;
    private String adGroupName;
    private Long tenantId;
    private String tenantName;
    private boolean remoteTenantUser;
    private boolean remoteTenantConnected;
    private Boolean inActiveDomain;
    private Long domainId;
    private String domainName;
    private boolean disabled;
    private Long id;
    private boolean administrator;
    private String name;
    private ApiConstants.USER_TYPE userType;
}
