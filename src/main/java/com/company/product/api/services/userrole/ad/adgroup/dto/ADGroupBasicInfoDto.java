package com.company.product.api.services.userrole.ad.adgroup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADGroupBasicInfoDto {

    private Long id;
    private String name;
    private boolean disabled;
    private boolean disabledAdDomain;
    private Long numberUsers;
    private Long roleId;
    private String roleName;
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;
    private Boolean isRoleDisabledByUnsupportedLicense;
}
