package com.company.product.services.security.role.mining.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Criteria, paging and sorting of a role listing.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetRoleListRequest {
    private boolean sortAsc;
    private String sortColumnName;
    private int start;
    private int count;
    private String tid;
    private List<String> tids;
    private String name;
    private String roleName;
    private Integer numberUserFrom;
    private Integer numberUserTo;
    private Integer numberOfUsers;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tenantName;
}
