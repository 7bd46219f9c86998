package com.company.product.api.services.job.summary.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DataCopyReportDto {

    private String vid;
    private boolean profilingEnabled;
    private Integer bottleneckSourcePercent;
    private List<ObservationDto> averageSpeedReports;
    private List<ObservationDto> transferredDataReports;
    private boolean dailyMode;
    private boolean dataCopyFinished;
    private boolean dataCopyInProgress;
    private boolean dataCopyStarting;
}
