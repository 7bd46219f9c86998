package com.company.product.api.services.datasecurity.common.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RadialBarChartDto {

    private Double value;
    private String description;
    private String description1;
    private Boolean available;
}
