package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportGroupDto {

    private String vid;
    private ApiConstants.MONITORING_TYPE hvType;
    private String name;
    private DateTime added;
    private DateTime updated;
}
