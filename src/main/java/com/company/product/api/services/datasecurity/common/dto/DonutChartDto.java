package com.company.product.api.services.datasecurity.common.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DonutChartDto {

    private Long value;
    private Long value1;
    private Long value2;
}
