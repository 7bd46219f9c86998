package com.company.product.api.services.userrole.role.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RoleDto {

    private String tenantUuid;
    private Long id;
    private boolean permissionsChanged;
    private String name;
    private String description;
    private String[] permissions;
}
