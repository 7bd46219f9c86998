package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportSettingDto {

    private ApiConstants.MONITORING_REPORT_TYPE type;
    private DateTime added;
    private String addedTimestamp;
    private String description;
    private String typeTitle;
    private ApiConstants.MONITORING_REPORT_DATE_TYPE dateType;
    private DateTime fromDate;
    private DateTime toDate;
    private String reportTimeFormat;
    private List<String> sourceNames;
}
