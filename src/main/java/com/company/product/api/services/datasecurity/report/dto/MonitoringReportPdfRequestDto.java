package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class MonitoringReportPdfRequestDto {

    public enum EXPORT_TYPE {
        PDF, CSV
    }

    private EXPORT_TYPE exportType;
    private Integer clientTimeOffsetToUtc;
    private String filter3;
    private String filter2;
    private String filter1;
    private ApiConstants.MONITORING_TYPE hvType;
    private String vid;
    private DateTime fromDate1;
    private DateTime toDate1;
    private DateTime fromDate2;
    private DateTime toDate2;
    private DateTime fromDate3;
    private DateTime toDate3;
}
