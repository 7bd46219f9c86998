package com.company.product.services.job.jobStatistics.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AddJobRunInfoRequest {

    private Job job;

    private DateTime started;

    private DateTime finished;

    private Boolean scheduledRun;

    private Map<JobExecutionStep.STATE, Integer> stepStates;

    private Integer plannedCount;

    private Long dataTransferred;

    private Long dataTransferredUncompressed;

    private Long speed;

    private Long duration;

    private List<com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport> liveData;
}
