package com.company.product.api.services.datasecurity.alert.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlertTemplatesRequestDto {

    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean searchByFilter;
    private ApiConstants.HvType hvType;
}
