package com.company.product.api.services.multitenancy.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LabelDto {

    private Long id;
    private String name;
    private Integer position;
}
