package com.company.product.api.services.userrole.ad.adgroup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADGroupShortDto {

    private Long id;
    private String name;
}
