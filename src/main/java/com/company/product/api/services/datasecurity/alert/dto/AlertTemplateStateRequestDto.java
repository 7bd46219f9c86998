package com.company.product.api.services.datasecurity.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlertTemplateStateRequestDto {

    private String vid;
    private ApiConstants.HvType hvType;
    private ApiConstants.MONITORING_ALERT_STATE state;
}
