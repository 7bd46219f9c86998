package com.company.product.api.services.datasecurity.common.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class CollectValidDatesRequestDto {

    private DateTime fromDate;
    private DateTime toDate;
    private String vid;
    private ApiConstants.HvType hvType;
    private String counterType;
}
