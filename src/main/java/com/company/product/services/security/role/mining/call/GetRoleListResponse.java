package com.company.product.services.security.role.mining.call;

import com.company.product.services.security.role.mining.dto.RoleBasicDto;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetRoleListResponse {
    private List<RoleBasicDto> data;
    private int total;
}
