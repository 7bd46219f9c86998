package com.company.product.api.services.datasecurity.report.dto.ransomware;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MonitoringRansomwareReportRequestDto {

    private ApiConstants.MONITORING_TYPE hvType;
    private DataFilter filter;
}
