package com.company.product.services.security.ad.adgroup.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignRoleForADGroupsRequest {
    private Long[] ids;
    private Long roleId;
}
