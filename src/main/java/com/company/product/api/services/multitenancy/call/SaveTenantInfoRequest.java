package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.TenantInfoDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SaveTenantInfoRequest {

    private TenantInfoDto tenantInfoDto;
    private Long tenantDraftId;
    private boolean remoteTenant;
    private String sessionUuid;
}
