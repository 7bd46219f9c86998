package com.company.product.api.services.datasecurity.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportContainerDto {

    private String sourceVid;
    private Integer position;
    private String vid;
    private String reportVid;
    private Boolean isMonitored;
    private DateTime added;
}
