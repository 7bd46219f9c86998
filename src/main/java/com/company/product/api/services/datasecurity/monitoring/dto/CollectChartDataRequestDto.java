package com.company.product.api.services.datasecurity.monitoring.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;


@Getter
@Setter
public class CollectChartDataRequestDto {

    private String vid;
    private String counterType;
    private String filter;
    private ApiConstants.HvType hvType;
    /**
     * Epoch milliseconds.
     */
    private Long fromDate;
    private Long toDate;
}
