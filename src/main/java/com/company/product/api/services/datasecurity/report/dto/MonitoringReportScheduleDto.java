package com.company.product.api.services.datasecurity.report.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportScheduleDto {

    private Boolean enabled;
    private ApiConstants.ScheduleType type;
    private Integer every;
    private Time startTime;
    private Time endTime;
    private String timezone;
    private int timezoneOffsetMs;
    private Integer on;
}
