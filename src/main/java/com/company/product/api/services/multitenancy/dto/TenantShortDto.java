package com.company.product.api.services.multitenancy.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantShortDto {

    private String name;
    private Long id;
    private String uuid;
}
