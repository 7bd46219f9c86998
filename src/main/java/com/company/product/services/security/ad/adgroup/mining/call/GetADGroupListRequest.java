package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Criteria, paging and sorting of an AD group listing.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetADGroupListRequest {
    private boolean sortAsc;
    private String sortColumnName;
    private int start;
    private int count;
    private String tid;
    private List<String> tenantIds;
    private String name;
    private String searchName;
    private List<Long> roleIds;
    private String roleName;
    private Integer numberUserFrom;
    private Integer numberUserTo;
    private Integer numberOfUsers;
    private ADGroup.STATE state;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tenantName;
}
