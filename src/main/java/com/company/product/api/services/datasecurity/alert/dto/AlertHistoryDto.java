package com.company.product.api.services.datasecurity.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An alert raised when an item met the rules of an alert template.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertHistoryDto {

    private String vid;
    private String alertTemplateVid;
    private String name;
    private String sourceVid;
    private String sourceName;
    private String description;
    private ApiConstants.MONITORING_ALERT_SEVERITY severity;
    private DateTime triggered;
    private ApiConstants.HvType hvType;
}
