package com.company.product.services.security.role.mining.call;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetRoleListRequest {
    private String name;
    private Integer numberUserFrom;
    private Integer numberUserTo;
    private String roleName;
    private boolean sortAsc;
    private String tenantName;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tid;
}
