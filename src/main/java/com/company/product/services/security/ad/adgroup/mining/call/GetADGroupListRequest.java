package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetADGroupListRequest {
    private String name;
    private Integer numberUserFrom;
    private Integer numberUserTo;
    private List<Long> roleIds;
    private String roleName;
    private String searchName;
    private boolean sortAsc;
    private ADGroup.STATE state;
    private String tenantName;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tid;
}
