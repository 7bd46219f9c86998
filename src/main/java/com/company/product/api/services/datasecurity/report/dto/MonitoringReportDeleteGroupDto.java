package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringReportDeleteGroupDto {

    private String vid;
    private ApiConstants.MONITORING_TYPE hvType;
    private Boolean isDeleteReport;
}
