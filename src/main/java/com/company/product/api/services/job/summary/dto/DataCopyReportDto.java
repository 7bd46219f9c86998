package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Data copy report, as sent to and from the UI.
 */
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
    private Integer bottleneckNetworkPercent;
    private Integer bottleneckTargetTransporterPercent;
    private Integer bottleneckTargetWritePercent;
    private Integer bottleneckSourceTransporterPercent;
    private DateTime jobStartTime;
    private ApiConstants.JOB_TYPE jobType;
    private Boolean fromBackup;
}
