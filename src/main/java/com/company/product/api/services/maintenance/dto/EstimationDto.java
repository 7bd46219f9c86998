package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EstimationDto {

    private Integer size;
}
