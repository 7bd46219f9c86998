package com.company.product.api.services.userrole.user.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ADGroupsUsersDto {

    private String tenantUuid;
    private Long roleId;
    private List<Long> adGroupIds;
}
