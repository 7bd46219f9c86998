package com.company.product.api.services.userrole.role.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleInfoForActionDto {

    private Integer numberRolesInTenant;
    private Integer numberUsers;
    private Integer numberADGroups;
}
