package com.company.product.api.services.datasecurity.alert.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlertTemplateDto {

    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    private boolean sentMail;
    private String type;
    private ApiConstants.MONITORING_ALERT_SEVERITY severity;
    private List<AlertRuleDto> rules;
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    private String[] excludedVid;
    private ApiConstants.HvType hvType;
    private ApiConstants.MONITORING_ALERT_STATE state;
    private DateTime added;
    private DateTime updated;
}
