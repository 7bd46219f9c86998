/*
 * Mutable snapshot of a running job's statistics: data-copy phase flags, the start time, the final
 * and live copy reports, and the current bottleneck stage.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class LiveJobRunStatisticsInfo {

    private boolean dataCopyFinished;
    private boolean dataCopyStarting;
    private boolean dataCopyInProgress;
    private DateTime jobStarted;
    private JobDataCopyReport finalJobDataCopyReport;
    private List<JobDataCopyReport> jobLiveDataCopyReports;
    private BottleneckStageStats currentBottleneck;

}
