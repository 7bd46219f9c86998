package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDto {

    private String vid;
    private MonitoringReportContainerDto[] containers;
    private MonitoringReportObjectDto[] objects;
    private String[] excludedVid;
    private MonitoringReportScheduleDto schedule;
    private ApiConstants.MONITORING_REPORT_DATE_TYPE dateType;
    private ApiConstants.MONITORING_REPORT_TYPE type;
    private ApiConstants.MONITORING_TYPE hvType;
    private String name;
    private String description;
    private Boolean isSentMail;
    private String emailAddress;
    private Long groupId;
    private DateTime fromDate;
    private DateTime toDate;
    private DateTime added;
    private DateTime updated;
}
