package com.company.product.api.services.datasecurity.common.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;


@Getter
@Setter
public class CollectValidDatesRequestDto {

    /**
     * Epoch milliseconds.
     */
    private Long fromDate;
    private Long toDate;
    private String vid;
    private ApiConstants.HvType hvType;
    private String counterType;
}
