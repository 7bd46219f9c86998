package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringReportRequestDto {

    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean searchByFilter;
    private String reportVid;
    private ApiConstants.MONITORING_TYPE hvType;
}
