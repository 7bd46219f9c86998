package com.company.product.api.services.datasecurity.monitoring.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InfrastructureChartRequestDto {

    private ApiConstants.HvType hvType;
    private Integer itemType;
}
